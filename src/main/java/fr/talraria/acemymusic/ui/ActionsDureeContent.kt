/*
 * Builds the row of buttons offered for one indexed file, chosen by its duration case; a null case
 * shows no buttons. Each click lambda is wrapped in remember, keyed on the values it captures, so
 * it is rebuilt only when those change. Suspending work runs in the caller's scope, and each
 * outcome is reported through message. occupe is shared state that disables the repair button
 * while a repair runs, and pc is set to true for the caller to react to.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.duree.CasDuree
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.lecture.LecteurFin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ligne d'actions proposées pour un fichier selon le cas de durée détecté.
 */
@Composable
internal fun FlowRowScope.ActionsDureeContent(
    cas: CasDuree?,
    c: Context,
    f: FichierIndexe,
    finMs: Long?,
    portee: CoroutineScope,
    app: RadiosApp,
    message: (String) -> Unit,
    reparerIci: Boolean,
    accord: AccordSysteme,
    enCours: State<Long?>,
    occupe: MutableState<Boolean>,
    pc: MutableState<Boolean>,
) {
    // Listening to the end is offered for both INCOMPLET and A_VERIFIER.
    if (cas == CasDuree.INCOMPLET || cas == CasDuree.A_VERIFIER) {
        OutlinedButton(
            onClick = remember(c, f, finMs) { { LecteurFin.basculer(c, f, finMs) } },
            modifier = Modifier.testTag("ecouter-fin"),
        ) {
            // The label switches to stop while enCours holds this file's id.
            Text(if (enCours.value == f.id) "■ Arrêter" else "▶ Écouter la fin")
        }
    }
    if (cas == CasDuree.INCOMPLET) {
        OutlinedButton(onClick = remember(portee, app, f, c, message) { {
            // The replacement note is launched without waiting, so the search opens at once.
            portee.launch { app.durees.noterRemplacement(f) }
            val identite = f.biblio().identite
            // A blank second identity value falls back to the file name without its last
            // extension, so "song.mp3" gives "song".
            rechercherDansNewPipe(c, identite.first, identite.second.ifBlank { f.nom.substringBeforeLast('.') })
            message("Recherche ouverte. Le nouveau fichier sera rattaché tout seul ; " +
                    "l'ancien vous sera alors proposé à la corbeille ici.")
        } }, modifier = Modifier.testTag("retelecharger")) {
            Text("↻ Re-télécharger la version complète")
        }
    }
    if (cas == CasDuree.ENTETE_FAUSSE) {
        val reparation = app.durees.reparation(f)
        // An available repair with reparerIci false shows no button at all; only a null repair
        // offers the PC option.
        if (reparation != null && reparerIci) {
            // occupe is set before launching so the button is disabled immediately, and it is
            // cleared both on refusal and after the repair.
            Button(onClick = remember(portee, accord, app, f, message) { { occupe.value = true
                portee.launch {
                    // Write permission for this file id is asked first; on refusal the file is
                    // left untouched.
                    if (!accord.ecriture(app, listOf(f.id))) {
                        occupe.value = false
                        message("Refusé : fichier inchangé.")
                        return@launch
                    }
                    val r = app.durees.reparer(f, app.journal.nouvelleSerie())
                    // The rescan runs before occupe is cleared, so the index reflects the modified
                    // file by the time the button is enabled again.
                    app.locaux.rescanner()
                    occupe.value = false
                    // A success value becomes a message with an undo hint, and a failure shows the
                    // exception's message.
                    message(
                        r.fold(
                            { "$it ↶ pour revenir en arrière." },
                            { "Non réparé : ${it.message}" },
                        ),
                    )
                }
            } }, enabled = !occupe.value, modifier = Modifier.testTag("reparer-duree")) {
                Text("Réparer")
            }
        } else if (reparation == null) {
            OutlinedButton(onClick = remember { { pc.value = true } }, modifier = Modifier.testTag("reparer-pc")) {
                Text("Réparer sur le PC")
            }
        }
    }
    // Ignore is offered for every non-null case.
    if (cas != null) {
        TextButton(onClick = remember(portee, app, f, message) { { portee.launch {
            app.durees.ignorer(f)
            message("Ignoré : ce fichier n'est plus signalé (tant qu'il ne change pas).")
        } } }, modifier = Modifier.testTag("ignorer-duree")) {
            Text("Ignorer")
        }
    }
}
