/*
 * Shows a card that hands a list of titles to the PC through the shared obtenirPc object reached
 * from the context's radios, and reports how far that work has gone. The card collects obtenirPc's
 * view state with lifecycle awareness and hides itself whenever that view is not visible. From the
 * per-key states it derives the counts and a one-line summary. Its buttons run obtenirListe,
 * relancer or synchroniser on a coroutine scope tied to this composable.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ObtenirParPc
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.launch

/**
 * Le bandeau pour obtenir, via le PC, les titres d'une liste.
 * Ne s'affiche que si la vue d'« obtenir par le PC » est visible.
 */
@Composable
fun BandeauObtenirPc(
    titres: List<ObtenirParPc.Titre>,
    libelle: String,
) {
    val radios = LocalContext.current.radios
    val vue by radios.obtenirPc.vue.collectAsStateWithLifecycle()
    // This early return comes before rememberCoroutineScope, so the scope only exists while the
    // card is shown.
    if (!vue.visible) return
    // Calls launched here are cancelled when the card leaves composition, for example when the
    // view turns invisible.
    val portee = rememberCoroutineScope()
    // Les titres non vides qui n'ont encore aucun état autre qu'un échec : le nombre
    // affiché sur « Tout obtenir ».
    val aEnvoyer = titres.count { it.titre.isNotBlank() && it.cle !in vue.etats.filterValues { etat -> etat != ObtenirParPc.Etat.ECHEC } }
    val echecs = vue.compte(ObtenirParPc.Etat.ECHEC)

    Card(
        modifier = Modifier.fillMaxWidth().testTag("bandeau-obtenir-pc"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The count is the number of non-blank titles whose key has no state or only ECHEC.
            // For example, three titles (one blank, one RECONNU, one ECHEC) give 1. The button is
            // disabled at zero or while the view is busy.
            Button(
                onClick = { portee.launch { radios.obtenirPc.obtenirListe(titres, libelle) } },
                enabled = aEnvoyer > 0 && !vue.occupe,
                modifier = Modifier.testTag("tout-obtenir-pc"),
            ) { Text("Tout obtenir par le PC ($aEnvoyer)") }

            // The list order fixes the order of the summary, and states with a zero count drop
            // out. For example, 2 FILE and 1 ECHEC give two lowercase parts joined by " · ". When
            // every count is zero, the fallback sentence is shown instead.
            val decompte = listOf(
                ObtenirParPc.Etat.FILE,
                ObtenirParPc.Etat.EN_ATTENTE,
                ObtenirParPc.Etat.EN_COURS,
                ObtenirParPc.Etat.RECONNU,
                ObtenirParPc.Etat.TELECHARGE,
                ObtenirParPc.Etat.AUTRE_VERSION,
                ObtenirParPc.Etat.A_CONFIRMER,
                ObtenirParPc.Etat.ECHEC,
                ObtenirParPc.Etat.RAMENE,
            ).mapNotNull { etat ->
                val n = vue.compte(etat)
                if (n > 0) "$n ${etat.libelle.lowercase()}" else null
            }.joinToString(" · ").ifEmpty { "Rien n'a encore été confié au PC." }
            // A null transport adds nothing to the summary.
            val transport = vue.transport?.let { " · par le ${it.libelle}" } ?: ""
            Text("$decompte$transport", style = MaterialTheme.typography.bodySmall)

            vue.message?.let { message ->
                Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The retry button only appears when failures exist, and unlike the other buttons
                // it stays enabled while the view is busy.
                if (echecs > 0) {
                    OutlinedButton(
                        onClick = { portee.launch { radios.obtenirPc.relancer() } },
                        modifier = Modifier.testTag("relancer-pc"),
                    ) { Text("Relancer ($echecs)") }
                }
                OutlinedButton(
                    onClick = { portee.launch { radios.obtenirPc.synchroniser(true) } },
                    enabled = !vue.occupe,
                ) {
                    Text("Synchroniser ma bibliothèque avec le PC")
                }
            }
        }
    }
}
