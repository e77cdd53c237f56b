package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.lecture.LecteurExtrait
import kotlinx.coroutines.delay

/** Lecture en série : ne retient que les fichiers encore présents et rejoue leur URI. */
fun ecouterEnSerie(c: Context, fichiers: List<Long>) {
    val radios = getRadios(c)
    // Ids whose local file is no longer found are dropped, so the series may be empty.
    LecteurExtrait.lireSerie(c, fichiers.mapNotNull { id ->
        radios.locaux.retrouver(id)?.let {
            LecteurExtrait.FichierSerie(it.id, it.uri, it.dureeMs)
        }
    })
}

/**
 * Barre d'actions d'un lot : l'action principale selon la colonne, puis les
 * actions secondaires (Lidarr, Ignorer).
 */
@Composable
fun actionsLotTitres(
    vm: MaMusiqueViewModel, colonne: Colonne, choisis: List<Manquants.Classe>, ignores: (List<Manquants.Voulu>) -> Unit,
): Pair<ActionLot, List<ActionLot>> {
    val radios = getRadios(LocalContext.current)
    val sel = vm.choix
    val voulus = choisis.map { it.voulu }
    val classer = actionsClasser(sel, voulus, ignores)
    return when (colonne) {
        Colonne.A_OBTENIR -> actionObtenirLot(sel, voulus) to
            (listOfNotNull(actionLidarrLot(sel, voulus)) + classer)
        Colonne.EN_ATTENTE -> ActionLot("Ce n'est pas le bon", "fin-attente-selection",
            actif = choisis.isNotEmpty(),
            agir = {
                choisis.forEach { radios.etatTitres.finAttente(it.voulu.artiste, it.voulu.titre) }
                vm.choix.vider()
            }) to classer
    }
}

/** « Obtenir » de la barre : cherche le premier titre coché dans NewPipe et le retire de la sélection. */
@Composable
fun actionObtenirLot(
    choix: Selection<String>, l: List<Manquants.Voulu>,
): ActionLot {
    val c = LocalContext.current
    // Only the first checked title is obtained per click, so the label counts it, e.g. 3 titles
    // gives "↓ Obtenir (1 sur 3)".
    val label = "↓ Obtenir" + if (l.size > 1) " (1 sur ${l.size})" else ""
    val dispo = l.isNotEmpty()
    return ActionLot(label, "obtenir-selection", actif = dispo, agir = {
        val v = l.first()
        obtenirDansNewPipe(c, v.artiste, v.titre)
        choix.retirer(listOf(v.cle))
    })
}

/**
 * « Ignorer » d'un lot : ignore chaque titre une seule fois, vide la sélection
 * et transmet les titres ignorés à l'appelant.
 */
@Composable
fun actionsClasser(
    choix: Selection<String>, l: List<Manquants.Voulu>, ignores: (List<Manquants.Voulu>) -> Unit,
): List<ActionLot> {
    val radios = getRadios(LocalContext.current)
    return listOfNotNull(ActionLot("Ignorer", "ignorer-selection", actif = l.isNotEmpty(),
        agir = {
            val tous = l.distinctBy { it.cle }
            tous.forEach { radios.etatTitres.ignorer(it.artiste, it.titre) }
            choix.vider()
            ignores(tous)
        }))
}

/**
 * Bulle d'annulation : se ferme d'elle-même après 10 s, ou sur Annuler qui
 * rétablit les titres ignorés.
 */
@Composable
fun BandeauIgnores(ignores: List<Manquants.Voulu>?, fermer: () -> Unit) {
    val radios = getRadios(LocalContext.current)
    // Keyed on the list: a new batch of ignored titles restarts the 10 s timer, and null starts
    // none.
    LaunchedEffect(ignores) {
        if (ignores != null) {
            delay(10_000)
            fermer()
        }
    }
    if (ignores == null) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Agrees in number, e.g. 1 gives "1 titre ignoré." and 3 gives "3 titres ignorés.".
        Text("${ignores.size} titre${if (ignores.size > 1) "s" else ""} ignoré${if (ignores.size > 1) "s" else ""}.",
            modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = {
            ignores.forEach { radios.etatTitres.nePlusIgnorer(it.artiste, it.titre) }
            fermer()
        }) { Text("Annuler") }
    }
}
