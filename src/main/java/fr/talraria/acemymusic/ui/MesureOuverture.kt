package fr.talraria.acemymusic.ui

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * Mesure du temps d'ouverture d'un ecran.
 *
 * L'ecran fournit le flag [pret] qui dit quand ses donnees sont en place. La mesure n'est
 * enregistree qu'A LA PREMIERE fois ou ce flag devient vrai, depuis la premiere composition.
 * Aucune persistance : on n'emet qu'une trace [Log.i].
 *
 * @param ecran   libelle court de l'ecran (trace de log).
 * @param pret    l'ecran a-t-il ses donnees ?
 * @param detail  details de contexte evalues au moment de la mesure.
 */
@Composable
fun MesureOuverture(ecran: String, pret: Boolean, detail: () -> String) {
  // Taken once at first composition; recompositions keep it, so the delay counts from there.
  val t0 = remember { SystemClock.elapsedRealtime() }
  // Une seule mesure par composition de l'ecran.
  val fait = remember { BooleanArray(1) }
  // Restarts on each change of pret; a true, false, true sequence still logs only once.
  LaunchedEffect(pret) {
    if (pret && !fait[0]) {
      fait[0] = true
      // detail is evaluated only here, at the moment of the measure.
      Log.i(
          "MesureOuverture",
          "$ecran prêt en ${SystemClock.elapsedRealtime() - t0} ms (${detail()})",
      )
    }
  }
}
