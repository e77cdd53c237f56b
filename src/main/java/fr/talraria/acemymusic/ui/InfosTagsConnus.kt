/*
 * Shows, for one indexed file, the known tags held for it in the radios' store but not written
 * into the file, as one text block with a button to forget them. The store's map is collected as
 * lifecycle-aware state, so the block recomposes when it changes and shows nothing once the file's
 * id has no entry. A mismatch check from the same store adds a warning line.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.launch

/** Les tags connus de ce fichier, non écrits dedans : artiste — titre, album, source, date. */
@Composable
fun InfosTagsConnus(f: FichierIndexe) {
    val radios = LocalContext.current.getRadios()
    val tous by radios.tagsConnus.tous.collectAsStateWithLifecycle()
    val engin = tous[f.id] ?: return // aucun tag connu pour ce fichier
    // Tags qui contredisent le fichier : signalés dans le texte affiché.
    val ignoré = radios.tagsConnus.contredit(engin, f)
    // The scope is tied to this composition, so a forget call still running is cancelled if the
    // block leaves the composition.
    val coroutine = rememberCoroutineScope()
    Column(
        modifier = Modifier.testTag("infos-tags-connus"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Missing parts are dropped before joining: artist "A" with no title gives "A", and
        // neither gives an empty string, shown as "—".
        val identite = listOfNotNull(engin.artiste, engin.titre).joinToString(" — ")
        val detail = listOfNotNull(engin.album, engin.annee?.toString(), engin.licence)
        val libelle = engin.libelle.ifBlank { "source inconnue" }
        val valeur =
            buildString {
                append(identite.ifBlank { "—" })
                if (detail.isNotEmpty()) {
                    append(" · ${detail.joinToString(" · ")}")
                }
                append("\n$libelle")
                // A timestamp of zero or less counts as unknown and adds no date.
                if (engin.le > 0) {
                    append(" · rangés le ${dateHeure(engin.le)}")
                }
                if (ignoré) {
                    append("\nIgnorés : ils contredisent ce que dit le fichier (artiste et titre d'un autre morceau).")
                }
            }
        Info(
            libelle = "Tags connus (non écrits)",
            valeur = valeur,
            true,
        )
        // Retire de la base les tags connus de ce fichier.
        TextButton(
            onClick = { coroutine.launch { radios.tagsConnus.oublier(listOf(f.id), true) } },
            modifier = Modifier.testTag("oublier-tags-connus-infos"),
        ) { Text("Oublier les tags connus de ce fichier") }
    }
}
