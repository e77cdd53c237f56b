/*
 * Shows a song's link controls in Compose: a small phone icon when the local index has a file for
 * the artist and title, then a chip that opens the song and a ⋮ menu to pick another one. Both
 * controls are driven by the state object returned by rememberOuvertureMorceau. It also resolves a
 * release year by falling back through flows obtained from getRadios. Those flows are collected
 * with lifecycle awareness, so the views recompose when the index or stored entries change.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.getRadios

/**
 * Ligne « musique d’un morceau » : icône de local (discrète) + bouton qui ouvre le morceau.
 */
@Composable
fun LiensTitre(artiste: String, titre: String, version: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconeLocale(artiste, titre)
        BoutonMorceau(artiste, titre, version)
    }
}

/** Icône discrète quand le morceau est sur le téléphone ; rien sinon. */
@Composable
private fun IconeLocale(artiste: String, titre: String) {
    // Collecting the index as state means the icon appears or disappears on its own when the local
    // index is updated.
    val index by getRadios(LocalContext.current).locaux.index.collectAsStateWithLifecycle()
    // Returning early emits nothing, so the row then holds only the button.
    if (IndexLocal.fichier(index, artiste, titre) == null) return
    Icon(
        Icons.Filled.PhoneAndroid,
        contentDescription = "Sur le téléphone",
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Bouton « Ouvrir le morceau ↗ » + menu ⋮ pour choisir une autre version. */
@Composable
fun BoutonMorceau(artisteAffiche: String, titreAffiche: String, version: String?) {
    val ouv = rememberOuvertureMorceau(artisteAffiche, titreAffiche, version)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The chip is disabled while ouv.enCours is true, which blocks a second open during a
        // search, and its label switches to "Recherche…" then.
        AssistChip(
            onClick = { ouv.ouvrir() },
            label = {
                val suffixe = if (ouv.inconnu) " (interprète inconnu)" else ""
                Text(
                    if (ouv.enCours) "Recherche…" else "Ouvrir le morceau ↗$suffixe",
                )
            },
            enabled = !ouv.enCours,
        )
        Box {
            // The menu's open flag is remembered inside this Box, so each button keeps its own
            // menu state across recompositions.
            var menuOuvert by remember { mutableStateOf(false) }
            IconButton(onClick = { menuOuvert = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Choisir un autre morceau")
            }
            DropdownMenu(expanded = menuOuvert, onDismissRequest = { menuOuvert = false }) {
                DropdownMenuItem(
                    text = { Text("Autre morceau…") },
                    onClick = {
                        menuOuvert = false
                        ouv.autreVersion()
                    },
                )
            }
        }
    }
    // Dialogue is composed on every pass, outside the Row; whether anything shows depends on the
    // state held by ouv.
    ouv.Dialogue()
}

/**
 * Année de sortie d’un titre : la valeur fournie ou, à défaut, celle des infos du morceau
 * enregistré, puis celle du morceau local indexé. `null` si aucune n’est connue.
 */
@Composable
fun anneeTitre(artiste: String, titre: String, annee: Int? = null): Int? {
    val context = LocalContext.current
    val radios = getRadios(context)
    val lectures by radios.morceaux.entrees.collectAsStateWithLifecycle()
    val index by radios.locaux.index.collectAsStateWithLifecycle()
    val morceaux by radios.musique.morceaux.collectAsStateWithLifecycle()
    // Example: with annee = 1999 the result is 1999 at once. With null, the stored entry's year is
    // used first; if that is missing, the local file id is matched by id against musique.morceaux.
    // All three flows are still collected above, whatever annee is.
    return annee ?: lectures[Normalisation.cleTitre(artiste, titre)]?.infos?.annee
        ?: IndexLocal.fichier(index, artiste, titre)
            ?.let { id -> morceaux.firstOrNull { it.id == id }?.annee }
}
