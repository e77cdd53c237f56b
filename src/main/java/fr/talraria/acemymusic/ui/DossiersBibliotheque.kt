/*
 * Renders the folder-browsing part of the music library. It shows a breadcrumb from the root to
 * the current folder, a banner with the track count and an actions menu, a switch limiting scope
 * to this folder alone, and grid cards for subfolders. Folder paths travel upward through the
 * ouvrir callback, and an empty path stands for the root. At the root, the banner and the switch
 * are not drawn. The menu works on the same ids list the banner counts, and each of its entries is
 * disabled when that list is empty.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.MaRadioSelection
import fr.talraria.acemymusic.coeur.RepriseLocale

/**
 * Label shared by the menu entry that starts a mix built from the folder's tracks.
 */
const val LIBELLE_MA_RADIO = "Mon mix de ce dossier"
/**
 * Prefix joined to the folder path in the destination opened by the "arrange" entry, so "Rock/70s"
 * becomes "ranger:Rock/70s".
 */
const val RANGER_DOSSIER = "ranger:"
const val VOIR_TITRES_DOSSIER = "Voir les titres de ce dossier"
/** Premier maillon du fil d'Ariane : la racine des dossiers musicaux. */
const val LIBELLE_RACINE = "Musique"
/** Parcours de contrôle des titres du dossier, un à un. */
const val VERROUILLER_LECTURE = "Contrôler ces titres un à un"

/** Icônes des entrées du menu de dossier. */
private object Icones {
    val Lecture: ImageVector = Icons.Filled.PlayArrow
    val Radio: ImageVector = Icons.Filled.Radio
    /**
     * Icon for the entry that starts the one-by-one checking walk-through.
     */
    val EcouterULog: ImageVector = Icons.Filled.Checklist
    val Tags: ImageVector = Icons.Filled.LocalOffer
    val Taguer: ImageVector = Icons.Filled.Inventory2
}

/** Libellé d'une entrée de menu, précédé de son icône. */
@Composable
private fun Label(texte: String, icone: ImageVector) {
    // Gap of 12 dp between icon and text, with both centred on one line so every menu entry lines
    // up.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icone, contentDescription = null)
        Text(texte)
    }
}

/** Joue « mon mix de cette sélection » sur les fichiers [ids]. */
fun jouerMaRadioSelection(ids: List<Long>) = LectureLocale.jouer(MaRadioSelection.id(ids), MaRadioSelection.NOM)

/** Fil d'Ariane des dossiers musicaux + bandeau selon le périmètre choisi. */
@Composable
fun EnteteDossier(
    dossier: String,
    seulement: Boolean,
    ids: List<Long>,
    ouvrir: (String) -> Unit,
    changerSeulement: (Boolean) -> Unit,
) {
    // FlowRow lets a deep path wrap onto several lines instead of clipping its crumbs.
    FlowRow(
        modifier = Modifier.testTag("ariane-dossiers"),
        verticalArrangement = Arrangement.Center,
    ) {
        // The root crumb is always enabled and sends an empty path, the same value the banner's
        // close button sends.
        TextButton(
            onClick = { ouvrir("") },
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Icon(Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
            Text(LIBELLE_RACINE)
        }
        // Each pair from DossiersBiblio.ariane is a display name and the path to open; a "›"
        // separator is drawn before every crumb after the root.
        for ((nom, chemin) in DossiersBiblio.ariane(dossier)) {
            Text(
                "›",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The crumb for the current folder is disabled, compared ignoring case, so "Rock" and
            // "rock" count as the same folder.
            TextButton(
                onClick = { ouvrir(chemin) },
                enabled = !chemin.equals(dossier, ignoreCase = true),
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) { Text(nom, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
    // An empty dossier means the root: only the breadcrumb is shown, with no banner and no switch.
    if (dossier.isEmpty()) return
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("bandeau-dossier"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The plural "s" appears only above one title: 0 gives "0 titre", 1 gives "1 titre"
            // and 2 gives "2 titres". The label text itself depends on the seulement flag.
            Text(
                "Dossier : ${DossiersBiblio.libelle(dossier, seulement)} · ${ids.size} titre${if (ids.size > 1) "s" else ""}",
                modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The menu gets the same ids shown in the count, so its actions apply to exactly the
            // titles counted here.
            MenuDossier(dossier = dossier, seulement = seulement, ids = ids)
            // Closing the folder goes back to the root by sending the same empty path as the root
            // crumb.
            IconButton(
                onClick = { ouvrir("") },
                modifier = Modifier.testTag("bandeau-dossier-fermer"),
            ) { Icon(Icons.Filled.Close, contentDescription = "Fermer le dossier") }
        }
    }
    Row(
        modifier = Modifier.heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The switch keeps no state of its own. It reports the new value through changerSeulement
        // and only moves when the caller passes a new seulement.
        Switch(
            checked = seulement,
            onCheckedChange = changerSeulement,
            modifier = Modifier.testTag("dossier-seulement"),
        )
        Text("Ce dossier seulement", style = MaterialTheme.typography.bodyMedium)
    }
}

/** Menu « plus d'actions » du bandeau de dossier. */
@Composable
private fun MenuDossier(dossier: String, seulement: Boolean, ids: List<Long>) {
    // Radios are read from the current context on each composition and handed to the check and tag
    // actions.
    val radios = getRadios(LocalContext.current)
    // Menu open state survives recomposition. Every entry sets it to false before acting, so the
    // menu closes on any choice.
    var ouvert by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { ouvert = true }, modifier = Modifier.testTag("menu-dossier")) {
            Icon(Icons.Filled.MoreVert, contentDescription = "Autres actions du dossier")
        }
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            // Plays DossiersBiblio.aEcouter(ids) rather than ids as given, and tags the playback
            // with an origin built from this folder's path.
            DropdownMenuItem(
                text = { Label("Lire ce dossier", Icones.Lecture) },
                onClick = {
                    ouvert = false
                    lireFichiersLocaux(
                        DossiersBiblio.aEcouter(ids),
                        origine = RepriseLocale.Origine.dossier(dossier),
                    )
                },
                modifier = Modifier.testTag("dossier-ecouter"),
                enabled = ids.isNotEmpty(),
            )
            // Starts the mix from the selection id that MaRadioSelection derives from these ids.
            DropdownMenuItem(
                text = { Label(LIBELLE_MA_RADIO, Icones.Radio) },
                onClick = {
                    ouvert = false
                    jouerMaRadioSelection(ids)
                },
                modifier = Modifier.testTag("dossier-ma-radio"),
                enabled = ids.isNotEmpty(),
            )
            // Starts the check walk-through over these ids with the radios read above.
            DropdownMenuItem(
                text = { Label(VERROUILLER_LECTURE, Icones.EcouterULog) },
                onClick = {
                    ouvert = false
                    ParcoursControle.commencer(radios, ids)
                },
                modifier = Modifier.testTag("dossier-controler"),
                enabled = ids.isNotEmpty(),
            )
            // Passes both the folder and the seulement flag along with the ids, so tagging follows
            // the scope chosen with the switch.
            DropdownMenuItem(
                text = { Label("Attribuer un tag à ces titres", Icones.Tags) },
                onClick = {
                    ouvert = false
                    TaguerDossier.dossier(radios, dossier, seulement, ids)
                },
                modifier = Modifier.testTag("dossier-taguer"),
                enabled = ids.isNotEmpty(),
            )
            // Opens the library's MENAGE tab with "ranger:" plus the raw folder path as its
            // argument.
            DropdownMenuItem(
                text = { Label("Ranger ces titres dans des classeurs", Icones.Taguer) },
                onClick = {
                    ouvert = false
                    Navigation.ouvrir(Destination.bibliotheque(OngletMaMusique.MENAGE, "$RANGER_DOSSIER$dossier"))
                },
                modifier = Modifier.testTag("dossier-ranger"),
                enabled = ids.isNotEmpty(),
            )
        }
    }
}

/** Ouvre le dossier dans la Bibliothèque ; un chemin vide est ignoré. */
fun ouvrirDossier(chemin: String) {
    // The path is normalised by DossiersBiblio.propre first. If the result is empty, as with an
    // empty input, no navigation happens.
    val propre = DossiersBiblio.propre(chemin)
    if (propre.isNotEmpty()) {
        // Opens the BIBLIOTHEQUE tab with the argument "dossier:" plus the normalised path.
        Navigation.ouvrir(Destination.bibliotheque(OngletMaMusique.BIBLIOTHEQUE, "dossier:$propre"))
    }
}

/** Cartes des sous-dossiers. */
fun LazyGridScope.cartesDossiers(enfants: List<DossiersBiblio.Noeud>, ouvrir: (String) -> Unit) {
    // Card keys use the lowercased path, matching the case-insensitive comparison in the
    // breadcrumb.
    items(enfants, key = { "dossier:${it.chemin.lowercase()}" }) { dossier ->
        Card(
            onClick = { ouvrir(dossier.chemin) },
            modifier = Modifier.fillMaxWidth().testTag("carte-dossier"),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "📁 ${dossier.nom}",
                    style = MaterialTheme.typography.titleSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // A summary line for the folder, built by DossiersBiblio.resume from the node.
                Text(
                    DossiersBiblio.resume(dossier),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The subfolder count is shown only when there are children, with the same plural
                // rule as the banner: 1 gives "1 sous-dossier" and 3 gives "3 sous-dossiers".
                if (dossier.enfants.isNotEmpty()) {
                    Text(
                        "${dossier.enfants.size} sous-dossier${if (dossier.enfants.size > 1) "s" else ""}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
