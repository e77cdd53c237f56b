/*
 * Builds the cover-art picker of a correction card: radio rows, one per candidate cover, and a
 * button that raises the feuille flag. ligne packs each candidate into nested Triples, and
 * listOfNotNull drops the candidates whose source is null. The remaining rows are then drawn in
 * order. Clicks write the selection into the shared EtatCorriger through choix and pochetteLocale,
 * and every checked flag is read back from that same state.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.PochetteHd
import fr.talraria.acemymusic.donnees.FichierIndexe

import java.io.File

class ChoixPochetteGuideColumn(
    private val corriger: EtatCorriger,
    private val adresses: List<String>,
    private val decidee: Pair<File, String>?,
    private val hd: PochetteHd.Trouvee?,
    private val indexe: FichierIndexe,
    private val app: RadiosApp,
    private val feuille: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        card: ColumnScope,
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The proposed row exists only when comparee and its pochetteUrl are non-null, and it
            // is checked when that URL is also the first entry of adresses.
            val pochetteProposee = corriger.comparee?.pochetteUrl
            listOfNotNull(
                pochetteProposee?.let {
                    ligne(
                        "Celle de ${corriger.comparee?.nom}",
                        adresses.firstOrNull() == pochetteProposee,
                        "pochette-proposee",
                        pochetteProposee,
                    ) {
                        // Clears the local choice, then passes the proposed URL and comparee's
                        // pochetteSecours to choisirPochette; a null choix stays null.
                        corriger.pochetteLocale = null
                        corriger.choix =
                            corriger.choix?.choisirPochette(pochetteProposee, corriger.comparee?.pochetteSecours)
                    }
                },
                adresses
                    .firstOrNull()
                    .takeIf { it != pochetteProposee }
                    ?.let {
                        // This row appears only when adresses has a first entry that differs from
                        // the proposed URL. It is always checked, and its action does nothing.
                        // Example: adresses [a] and proposal b show it; proposal a hides it; empty
                        // adresses hide it too.
                        ligne("Celle retenue", true, "pochette-retenue", it) {}
                    },
                decidee?.let { (file, titre) ->
                    ligne(
                        "Celle du titre ($titre)",
                        corriger.pochetteLocale == PochetteLocale.DECIDEE,
                        "pochette-decidee",
                        file,
                    ) {
                        // Drops the URL choice with choisirPochette(null), then marks the title's
                        // cover as the local choice; the HD and kept rows repeat these two steps.
                        corriger.choix = corriger.choix?.choisirPochette(null)
                        corriger.pochetteLocale = PochetteLocale.DECIDEE
                    }
                },
                hd?.let { trouvee ->
                    val fichier =
                        app.pochettesHd.pour(indexe.id)
                    // The thumbnail comes from pochettesHd for this file's id, while the label
                    // shows the found size l×h.
                    ligne(
                        "Version haute résolution (${trouvee.l}×${trouvee.h})",
                        corriger.pochetteLocale == PochetteLocale.HD,
                        "pochette-hd",
                        fichier,
                    ) {
                        corriger.choix = corriger.choix?.choisirPochette(null)
                        corriger.pochetteLocale = PochetteLocale.HD
                    }
                },
                ligne(
                    if (indexe.pochette != null) {
                        "Celle du fichier (gardée)"
                    } else {
                        "Aucune (le fichier n'en a pas)"
                    },
                    adresses.isEmpty() && corriger.pochetteLocale == null,
                    "pochette-gardee",
                    null,
                ) {
                    // Checked only when adresses is empty and no local choice is set. This row has
                    // no thumbnail, and its label only reflects whether the indexed file has a
                    // pochette.
                    corriger.choix = corriger.choix?.choisirPochette(null)
                    corriger.pochetteLocale = null
                },
            ).forEach { ligne ->
                val etiquette = ligne.first
                // first is the label and second the checked flag; third holds the tag, the image
                // source and the action.
                val coche = ligne.second
                val tag = ligne.third.first
                val valeur = ligne.third.second
                val action = ligne.third.third
                Row(
                    Modifier.fillMaxWidth().testTag(tag),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    RadioButton(
                        coche,
                        onClick = {
                            if (corriger.choix?.ecrivables
                                    ?.isNotEmpty() == true
                            ) {
                                // An action runs only when choix exists and its ecrivables list is
                                // non-empty; otherwise the click changes nothing.
                                action()
                            }
                        },
                    )
                    // A null source shows no thumbnail; otherwise Coil loads the URL or File,
                    // cropped into a rounded 40 dp square.
                    valeur?.let { valeur ->
                        AsyncImage(
                            valeur,
                            null,
                            Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Text(etiquette, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
            }
            TextButton(onClick = {
                feuille.value = true
            }, modifier = Modifier.testTag("changer-pochette")) {
                Text("Changer la pochette")
            }
        }
    }

    /**
     * Returns the nested Triple that invoke unpacks, without touching any state.
     */
    fun ligne(
        nom: String,
        coche: Boolean,
        tag: String,
        valeur: Any?,
        action: () -> Unit,
    ) = Triple(nom, coche, Triple(tag, valeur, action))
}
