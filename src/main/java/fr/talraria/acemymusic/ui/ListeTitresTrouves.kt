/*
 * Adds search-result sections to a lazy list and draws one card per found title. A caller's list
 * builder calls sectionTitres with a group, its full result list and a page count. The function
 * adds a header with the total count, then either the group's empty message or the rows chosen by
 * RechercheTitres.page, and a "see more" button when RechercheTitres.voirPlus returns a label.
 * Each row looks up a cover through the context's radios and falls back to a note glyph when none
 * is found.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.acemymusic.coeur.RechercheTitres
import fr.talraria.acemymusic.coeur.TitreTrouve
import fr.talraria.acemymusic.radios

/** En-tête de groupe, suivi du nombre de résultats s'il est connu ; marqué comme titre pour l'accessibilité. */
private fun LazyListScope.entete(g: GroupeTitres, nombre: Int?) {
    // Item keys are prefixed with the group name so that several sections in the same list never
    // collide.
    item(key = "entete-${g.name}") {
        // A null count adds no suffix. A label L with a count of 12 becomes "L · 12".
        Text(
            g.libelle + (nombre?.let { " · $it" } ?: ""),
            Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp)
                .semantics { heading() },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/** Une section titres : en-tête, état vide ou page courante des résultats (RechercheTitres.page),
 *  puis un bouton « Voir plus » tant qu'il reste des résultats à afficher.
 */
internal fun LazyListScope.sectionTitres(
    g: GroupeTitres,
    liste: List<TitreTrouve>,
    pages: Int,
    voirPlus: () -> Unit,
    ouvrir: (TitreTrouve) -> Unit
) {
    // The full list size is passed rather than the page size, so a header over 40 results reads 40
    // even when only the first page is shown.
    entete(g, liste.size)
    // An empty list shows the group's message and returns before any rows or button are added.
    if (liste.isEmpty()) {
        item(key = "vide-${g.name}") { Text(g.vide, Modifier.padding(4.dp), style = MaterialTheme.typography.bodyMedium) }
        return
    }
    // Clé préfixée par le groupe : un même titre peut apparaître dans plusieurs sections.
    items(RechercheTitres.page(liste, pages), key = { "${g.name}${it.cle}" }) { trouve ->
        LigneTitreTrouve(trouve) { ouvrir(trouve) }
    }
    // Le libellé n'existe que s'il reste des résultats au-delà des pages affichées.
    RechercheTitres.voirPlus(liste.size, pages)?.let { voir -> item(key = "plus-${g.name}") {
        // The button only invokes the callback. More rows appear only when the caller passes a
        // larger pages value on the next composition.
        OutlinedButton(
            voirPlus,
            Modifier.fillMaxWidth().testTag("voir-plus-${g.name.lowercase()}")
        ) { Text(voir) }
    } }
}

/**
 * A clickable card showing a cover, the title, the artist and a location line.
 */
@Composable
private fun LigneTitreTrouve(trouve: TitreTrouve, onClick: () -> Unit) {
    // Pochette tirée du premier fichier local indexé, s'il existe.
    val ctx = LocalContext.current.radios
    // Only the first file is used for the cover, and a row with no files gets a null file cover.
    val firstLocal = trouve.fichiers.firstOrNull()
    val pochetteFichier = firstLocal?.let { a -> ctx.locaux.fiche(a)?.let { ctx.pochettesFichiers.pour(it) } }
    // The artist, the title and the file cover (possibly null) are passed, with both other
    // arguments left null. A null result selects the glyph placeholder.
    val pochette = ctx.pochettes.pourListe(trouve.artiste, trouve.titre, null, null, pochetteFichier)

    // Emplacement (avec le nombre de fichiers s'il y en a plusieurs), puis l'album s'il est connu.
    val detail = listOfNotNull(
        "📁 sur le téléphone" + (if (trouve.fichiers.size > 1) " (${trouve.fichiers.size} fichiers)" else ""),
        trouve.album.takeIf { it.isNotBlank() }
    ).joinToString(" · ")
    Card(
        onClick,
        Modifier.fillMaxWidth().testTag("titre-trouve"),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) { Row(
        Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The clip rounds both the image and the surfaceVariant background, and that background
        // stays visible behind the glyph.
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) { if (pochette != null) {
            // Crop fills the 48 dp square without distortion.
            AsyncImage(
                model = pochette, contentDescription = null,
                modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop
            )
        } else {
            Text(
                "♪", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleLarge
            )
        } }
        // The weight gives the text the width left after the cover, so long text is truncated with
        // an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                trouve.titre, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
            // A blank artist is shown as "artiste inconnu".
            Text(
                trouve.artiste.takeIf { it.isNotBlank() } ?: "artiste inconnu",
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium
            )
            // With three files and album X, this line reads "📁 sur le téléphone (3 fichiers) · X".
            if (detail.isNotBlank()) Text(
                detail, color = MaterialTheme.colorScheme.primary, maxLines = 2,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall
            )
        }
    } }
}
