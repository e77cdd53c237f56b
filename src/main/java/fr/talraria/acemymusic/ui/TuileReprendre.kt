/*
 * Renders a card offering to resume the last saved local listening session. It reads three state
 * flows: the saved session from repriseLocale, the current title from EtatLecture and the file
 * records from locaux. Each emission recomposes the card, so it appears or vanishes as they
 * change. A tap asks repriseLocale to prepare the resume and passes the result to
 * LectureLocale.reprendre.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.lecture.EtatLecture
import kotlinx.coroutines.launch

/**
 * Tuile « Reprendre » : propose de relancer la dernière écoute locale. Masquée tant qu'il n'y a rien à
 * reprendre ou qu'une lecture est déjà en cours. Un appui la relance.
 */
@Composable
fun TuileReprendre(modifier: Modifier = Modifier) {
    val radios = LocalContext.current.getRadios()
    val ecoute by radios.repriseLocale.ecoute.collectAsStateWithLifecycle()
    val etatTitre by EtatLecture.titre.collectAsStateWithLifecycle()        // déjà en cours → rien à proposer
    // Copying the delegated value into a plain local lets the null check below smart-cast it,
    // which a value read through by cannot be.
    val ecouteAReprendre = ecoute
    // Returning here skips everything below, so the coroutine scope and the records collection
    // exist only while the tile is shown; an empty file list also hides it, since there would be
    // no track to count.
    if (ecouteAReprendre == null || etatTitre != null || ecouteAReprendre.fichiers.isEmpty()) return

    val coroutineScope = rememberCoroutineScope()
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    // Nom affiché du fichier sur lequel on s'était arrêté : « Auteur — Titre », sans les parties vides.
    // Null tant que la fiche n'est pas connue.
    val nomParticulier = ecouteAReprendre.fichierCourant?.let { fiches[it.id] }?.biblio()?.identite
        ?.let { (auteur, titre) -> listOf(auteur, titre).filter { it.isNotBlank() }.joinToString(" — ") }

    Card(
        onClick = {
            coroutineScope.launch {
                // This runs in the tile's own scope, which is cancelled when the tile leaves
                // composition; a null result from preparerReprise resumes nothing.
                radios.repriseLocale.preparerReprise()?.let { LectureLocale.reprendre(it) }
            }
        },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        modifier = modifier.testTag("tuile-reprendre")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            // Weight 1 gives the column the width left after the icon, so long texts are cut with
            // an ellipsis instead of overflowing the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "Reprendre : ${ecouteAReprendre.origine}",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // courant is zero-based, so index 2 of 5 files reads "titre 3 sur 5"; a null name
                // is dropped and a position of 0 ms adds no time, leaving only the present parts
                // joined by " · ".
                val detail = listOfNotNull(
                    nomParticulier,
                    "titre ${ecouteAReprendre.courant + 1} sur ${ecouteAReprendre.fichiers.size}",
                    ecouteAReprendre.positionMs.takeIf { it > 0 }?.let { "à ${RepriseLocale.temps(it)}" }
                ).joinToString(" · ")
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
