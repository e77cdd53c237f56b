package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.acemymusic.coeur.CoherenceTags
import fr.talraria.acemymusic.coeur.EtapesCorriger
import fr.talraria.acemymusic.coeur.PropositionTags
import fr.talraria.acemymusic.donnees.FichierIndexe

// Card that shows the best proposal for a file, with its cover, title,
// details, duration, alert and the button that takes it.
@Composable
private fun CartePropositionGuide(indexe: FichierIndexe, corriger: EtatCorriger, tags: PropositionTags) {
    // Zero or negative durations become null, so no source duration is passed for comparison;
    // 215000 ms gives 215.0 s.
    val dureeSourceS = (indexe.dureeMs.takeIf { it > 0 })?.let { it / 1000.0 }
    Card(
        Modifier.fillMaxWidth().testTag("meilleure-proposition"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Row(
            Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tags.pochetteUrl?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = "Pochette proposée",
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // With neither artist nor title, a placeholder says both are kept.
                Text(
                    text = listOfNotNull(tags.champs.artiste, tags.champs.titre)
                        .joinToString(" — ").ifEmpty { "(artiste et titre gardés)" },
                    style = MaterialTheme.typography.titleMedium,
                )
                // Missing fields are dropped rather than shown as blanks; offline sources show
                // "sans requête" instead of a score.
                val meta = listOfNotNull(
                    tags.champs.album,
                    tags.champs.annee?.toString(),
                    tags.nom,
                    if (tags.source.enLigne) "${tags.score} %" else "sans requête",
                ).joinToString(" · ")
                // Green only for online proposals scoring 85 or more; offline ones never get it.
                Text(meta, style = MaterialTheme.typography.bodySmall,
                    color = if (tags.source.enLigne && tags.score >= 85) Color(0xFF2E7D32)
                            else MaterialTheme.colorScheme.onSurfaceVariant)
                // The line is left out when no duration label is returned.
                CoherenceTags.libelleDuree(tags.duree?.toDouble(), dureeSourceS)?.let { duree ->
                    Text("Durée $duree", style = MaterialTheme.typography.bodySmall)
                }
                tags.alerte?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            }
            // A null choice or one with no writable fields leaves the button disabled, since the
            // comparison is against true.
            val pret = corriger.choix?.ecrivables?.isNotEmpty() == true
            Button({
                // Record the compared proposal and apply all its tags before moving to the check
                // step, so that step opens on the updated choice.
                corriger.comparee = tags
                corriger.choix = corriger.choix?.prendreTout(tags)
                corriger.etape = EtapesCorriger.Etape.VERIFIER
            }, modifier = Modifier.testTag("prendre-meilleure"), enabled = pret) { Text("Continuer") }
        }
    }
}
