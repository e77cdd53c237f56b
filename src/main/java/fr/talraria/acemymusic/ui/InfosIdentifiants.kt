/*
 * Shows a card with the MusicBrainz identifiers of an indexed file, and how it does so depends on
 * whether they have been read and whether any exist. Each present identifier goes in a two-column
 * flow, with a clickable link when IdentifiantsMusicBrainz.lien gives a URL. The AcoustID
 * fingerprint is shown only as a size.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.IdentifiantsMusicBrainz
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * Identifiants MusicBrainz du fichier (lus dans ses tags), avec un lien cliquable pour ceux qui en ont un.
 *
 * Indique aussi si le fichier est identifié, c'est-à-dire reconnu sans requête.
 */
@Composable
fun InfosIdentifiants(f: FichierIndexe) {
    // The result is cached against f.identifiants, so ids is only recomputed when that raw value
    // changes. The when block below reads the same field, so both always agree.
    val ids = remember(f.identifiants) { f.ids() }
    // The handler is read during composition because the onClick lambda runs outside it and cannot
    // read a CompositionLocal there.
    val liens = LocalUriHandler.current

    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("identifiants")) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "Identifiants MusicBrainz",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.semantics { heading() },
            )
            val brut = f.identifiants
            // Null is tested before ids.vide so that a file not read yet and a file read with no
            // identifiers get different messages.
            when {
                brut == null ->
                    Text(
                        "Pas encore lus (lecture en fond après la mise à jour).",
                        style = MaterialTheme.typography.bodySmall,
                    )
                ids.vide ->
                    Text(
                        "Aucun dans les tags : « Corriger les tags » les écrit avec une proposition MusicBrainz.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                else -> {
                    Text(
                        if (ids.identifie) "Fichier identifié : il n'a pas besoin de requête pour être reconnu."
                        else "Identifiants incomplets : le fichier n'est pas encore identifié.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Les identifiants font deux colonnes ; l'empreinte AcoustID n'est jamais
                    // affichée, seulement sa taille.
                    FlowRow(horizontalArrangement = Arrangement.SpaceBetween) {
                        for (id in Identifiant.entries) {
                            // An identifier with no values is skipped through continue, so only
                            // present ones take a cell. Cells follow the declaration order of
                            // Identifiant.entries.
                            val valeurs = ids.tous(id).takeIf { it.isNotEmpty() } ?: continue
                            if (id == Identifiant.ACOUSTID_FINGERPRINT) {
                                // Only the first value's length is used. For example, a
                                // 1200-character fingerprint shows "1200 caractères" followed by
                                // octets(1200L) in brackets.
                                Info(id.libelle, "${valeurs.first().length} caractères (${octets(valeurs.first().length.toLong())})")
                            } else {
                                // With a width fraction of 0.49, two cells fit on one row, and
                                // SpaceBetween pushes the remaining space between them.
                                Column(Modifier.fillMaxWidth(0.49f), verticalArrangement = Arrangement.Top) {
                                    Text(
                                        id.libelle,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    // Each value of a multi-valued identifier gets its own line
                                    // under a single label.
                                    for (valeur in valeurs) {
                                        val url = IdentifiantsMusicBrainz.lien(id, valeur)
                                        // A null URL means this identifier or value has no link,
                                        // so it is shown as plain text.
                                        if (url == null) {
                                            Text(valeur, style = MaterialTheme.typography.bodySmall)
                                        } else {
                                            TextButton(
                                                onClick = { runCatching { liens.openUri(url) } },
                                                modifier = Modifier.testTag("lien-${id.nom}"),
                                            ) {
                                                // A single line with an ellipsis keeps a long
                                                // identifier from wrapping inside its half-width
                                                // column.
                                                Text(
                                                    "$valeur ↗",
                                                    style = MaterialTheme.typography.bodySmall,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
