/*
 * Renders one grid cell for a library group. The item at the given index is read as a pair of
 * group key and its file records, and both are shown in a clickable card. Tapping the card passes
 * the key and the shared `ouvert` state to OuvrirGroupe. The button builds a LectureGroupe over
 * the group's records and runs it at once. The completeness label appears only while the shared
 * `vue` state is ALBUMS.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.Completude
import fr.talraria.acemymusic.coeur.FicheBiblio

/**
 * Carte d'un groupe de la bibliothèque : nom, nombre de titres, complétude
 * en vue des albums, et bouton d'action sur le groupe.
 */
internal class CarteGroupe(
    private val items: List<*>,
    private val ouvert: MutableState<String?>,
    private val completudes: Map<String, Completude>,
    private val origineGroupe: (String) -> String,
    private val vue: MutableState<VueBibliotheque>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope, index: Int
    ) {
        // Each item reached here must be a Pair whose first value is the group key and whose
        // second is its records; a non-Pair element fails the cast.
        val (first, second) = items[index] as Pair<String, List<FicheBiblio>>
        val cle = first
        // This local `items` hides the class's grid list from here on, so later uses mean the
        // group's own records only.
        val items = second
        // The handler is remembered per `ouvert` state and key, so the card keeps the same click
        // handler across recompositions until either changes.
        val onClick = remember(ouvert, cle) {
            OuvrirGroupe(cle, ouvert)
        }
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().testTag("groupe-biblio"),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(
                    4.dp
                ),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = cle,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )
                // With 1 record this shows "1 titre" and with 3 it shows "3 titres"; an empty
                // group shows "0 titre", since only sizes above 1 add the s.
                Text(
                    text = "${items.size} titre" + (if (items.size > 1) "s" else ""),
                    style = MaterialTheme.typography.bodySmall
                )
                // Reading the shared view state here means a change of view recomposes the card,
                // which shows or hides the label.
                if (vue.value === VueBibliotheque.ALBUMS
                ) {
                    // The key may have no entry in `completudes`, and then the null lookup result
                    // is passed on as is.
                    LibelleCompletude(
                        completudes[cle]
                    )
                }
                // A new LectureGroupe is built on each tap and invoked at once over this group's
                // records, not the whole grid list.
                TextButton(
                    onClick = {
                        LectureGroupe(
                            items,
                            origineGroupe,
                            cle
                        )()
                    },
                    content = { Text("Écouter") }
                )
            }
        }
    }

}
