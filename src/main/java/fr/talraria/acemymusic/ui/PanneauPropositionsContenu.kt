/*
 * Draws one tag proposal as a single card row: an optional cover thumbnail, a text column that
 * takes the remaining width, and a button that adopts the proposal. Every line of text comes from
 * the PropositionTags. EtatCorriger is read to mark a year still awaiting validation and to enable
 * the button, and it is written when the button is pressed. The file duration passed in is used
 * only to compare it with the proposal's own duration, so that gap can be labelled and coloured.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.acemymusic.coeur.CoherenceTags
import fr.talraria.acemymusic.coeur.PropositionTags

/** Le contenu de la carte d'une proposition de tags. */
internal class PanneauPropositionsContenu(
    private val tags: PropositionTags,
    private val corriger: EtatCorriger,
    private val dureeFichier: Double?,
) {
    /**
     * Each composition rebuilds every label from the current tags and choice, since nothing is
     * kept between calls.
     */
    @Composable
    operator fun invoke(
        BoiteRepliee: ColumnScope,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(8.dp),
        ) {
            val url = tags.pochetteUrl
            // With no proposed cover URL the thumbnail is left out entirely, so the text column
            // starts at the row's left edge.
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = "Pochette proposée",
                    contentScale = ContentScale.Crop,
                    modifier =
                        Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(6.dp)),
                )
            }
            // Weight 1f gives this column all the width left over by the 48 dp cover and the
            // button, which keeps the button at the right end.
            Column(modifier = Modifier.weight(1f)) {
                // Online sources show a match score instead of a name. A score of 85 or more is
                // green, while 84 keeps the default colour.
                if (tags.source.enLigne) {
                    Text(
                        text = "${tags.score} %",
                        fontWeight = FontWeight.SemiBold,
                        color =
                            if (tags.score >= 85) {
                                Color(
                                    0xFF2E7D32,
                                )
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                    )
                } else {
                    // Offline proposals carry no meaningful score, so their name is shown instead.
                    Text(text = tags.nom, fontWeight = FontWeight.SemiBold)
                }
                // Artiste et titre proposés.
                val decompte =
                    listOfNotNull(tags.champs.artiste, tags.champs.titre)
                        .joinToString(" — ")
                // Only the non-null artist and title are joined, so artist "A" with no title gives
                // "A". When both are null, the placeholder says both are kept.
                Text(
                    text = decompte.ifEmpty { "(artiste et titre gardés)" },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Null parts drop out before the join with " · ". For an online source "S" with no
                // album, year 1999 still to validate and no cleared fields, the line reads "S ·
                // 1999 (à valider)". The year is marked only when a choice exists and
                // anneeAValider returns true. Cleared fields appear as their lowercased labels
                // followed by "vidé".
                Text(
                    text =
                        listOfNotNull(
                            if (tags.source.enLigne) tags.nom else "sans requête",
                            tags.champs.album,
                            tags.champs.annee?.let { annee ->
                                // Année marquée quand elle reste à valider.
                                val aValider = corriger.choix?.anneeAValider(tags) == true
                                "$annee${if (aValider) " (à valider)" else ""}"
                            },
                            tags.effacer
                                .takeIf { it.isNotEmpty() }
                                ?.joinToString(", ") { it.libelle.lowercase() }
                                ?.let { "$it vidé" },
                        ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Écart de durée entre la proposition et le fichier.
                CoherenceTags
                    .libelleDuree(tags.duree?.toDouble(), dureeFichier)
                    ?.let { duree ->
                        Text(
                            text = "Durée $duree",
                            style = MaterialTheme.typography.bodySmall,
                            color =
                                when (
                                    CoherenceTags.niveauDuree(
                                        tags.duree?.toDouble(),
                                        dureeFichier,
                                    )
                                ) {
                                    "differente" -> MaterialTheme.colorScheme.error
                                    "douteuse" -> Color(0xFFB26A00)
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            modifier = Modifier.testTag("duree-proposition"),
                        )
                    }
                // Any warning attached to the proposal is shown last, in the error colour.
                tags.alerte?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The button is enabled only when a choice exists and has at least one writable field,
            // so a null choice disables it.
            val aAValider = corriger.choix?.ecrivables?.isNotEmpty() == true
            // A click records this proposal as the one being compared and replaces the choice with
            // prendreTout(tags). A null choice would stay null, but the enabled check already
            // rules that case out.
            TextButton(
                onClick = {
                    // Note la proposition comparée et en prend tous les champs.
                    corriger.comparee = tags
                    corriger.choix =
                        corriger.choix?.prendreTout(tags)
                },
                enabled = aAValider,
            ) {
                Text("Appliquer les choix")
            }
        }
    }
}
