package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.Pagination
import fr.talraria.acemymusic.coeur.Qualite
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.menage.AnalyseDoublons

/** Les doublons trouvés au scan, publiés pour afficher un badge de
 *  doublon à chaque ligne (les lignes ne reçoivent que leur fiche). */
val LocalDoublons = compositionLocalOf<AnalyseDoublons?> { null }

/** Vrai dans la Bibliothèque : la lecture y retient son origine pour la reprise. */
val LocalBibliotheque = compositionLocalOf { false }

/** Grille adaptative des listes : colonnes d'au moins [minimum] dp. */
@Composable
fun Grille(minimum: Int = 300, contenu: LazyGridScope.() -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minimum.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = contenu,
    )
}

/** Élément qui occupe toute la largeur de la grille. */
fun LazyGridScope.pleineLargeur(contenu: @Composable () -> Unit) =
    item(span = { GridItemSpan(maxLineSpan) }) { contenu() }

/** Bouton « afficher plus » tant que des éléments restent ; la page
 *  suivante est aussi chargée dès que le bouton apparaît. */
fun LazyGridScope.afficherPlus(total: Int, pages: Int, page: Int = 50, plus: () -> Unit) {
    // No button and no automatic load once Pagination.restants reports nothing left, so the last
    // page never triggers plus.
    if (Pagination.restants(total, pages, page) <= 0) return
    // The key carries the page count, so each new page produces a new item and its effect runs
    // again for that count.
    item(key = "afficher-plus-$pages", span = { GridItemSpan(maxLineSpan) }) {
        // Loads the next page as soon as the button enters composition, without a tap. The button
        // also calls plus for users who tap it.
        LaunchedEffect(pages) { plus() }
        OutlinedButton(
            onClick = plus,
            modifier = Modifier.fillMaxWidth().testTag("afficher-plus"),
        ) { Text(Pagination.libelle(total, pages, page)) }
    }
}

/** Durée en `m:ss`, « — » inconnue. */
fun mmss(ms: Long): String =
    if (ms <= 0) "—" else "%d:%02d".format(ms / 60000, ms / 1000 % 60)

/**
 * Fiches de la bibliothèque avec les tags connus appliqués — réactif :
 * recalculé quand les fichiers ou les tags connus changent.
 */
@Composable
fun fichesBiblio(): List<FicheBiblio> {
    val radios = LocalContext.current.radios
    val entrees by radios.locaux.fiches.collectAsStateWithLifecycle()
    val connus by radios.tagsConnus.tous.collectAsStateWithLifecycle()
    // Re-applies the known tags only when the file map or the known tags change, not on every
    // recomposition.
    return remember(entrees, connus) {
        radios.tagsConnus.appliquer(entrees.values.map { it.biblio() })
    }
}

/**
 * Une ligne fichier : vignette, artiste, durée et badges (mix, qualité,
 * doublon, licence libre), appui → lecture locale, menu du fichier.
 * [detail] s'ajoute à la ligne de l'artiste ; [action] remplace la
 * lecture au simple appui ; [selection] permet de cocher la ligne.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LigneFichier(
    f: FicheBiblio,
    detail: String? = null,
    selection: SelectionFichiers? = null,
    action: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val (artiste, titre) = f.identite
    // The quality codes are computed once per fiche, not on each recomposition.
    val badges = remember(f) { Qualite.codes(f) }
    // Relu à chaque changement de version des types de fichiers : un
    // « Mix » qui s'efface doit s'effacer tout de suite.
    val v by context.radios.typesFichiers.version.collectAsStateWithLifecycle()
    // Keyed on the version as well as the file, so a version change re-queries estLong even when
    // the fiche is the same.
    val mix = remember(f, v) { context.radios.typesFichiers.estLong(f.id) }
    var menu by remember { mutableStateOf(false) }
    var vignette by remember { mutableStateOf(false) }
    // Without a selection the line is never checked.
    val coche = selection != null && selection.ids.contains(f.id)
    // A playback origin is passed only inside the library. Elsewhere the path stays null.
    val origine = if (LocalBibliotheque.current) RepriseLocale.Origine.fichier(titre) else null
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .selectionnable(selection, f.id) {
                // A given action replaces local playback. action?.invoke() returns Unit, which is
                // non-null, so lireFichierLocal runs only when action is null.
                action?.invoke() ?: lireFichierLocal(
                    context, f.id,
                    origine = origine,
                )
            }
            .testTag(if (coche) "ligne-cochee" else "ligne-fichier"),
        colors = couleurCochee(coche),
    ) {
        Row(
            Modifier.padding(start = 8.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(6.dp))) {
                VignetteFichier(f, Modifier.fillMaxSize(), true)
                Text(
                    "▶",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                            CircleShape,
                        )
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                        .testTag("action-fichier"),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    titre, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank or null parts are dropped, so there are no stray separators. mmss returns
                // "—" for an unknown duration, so the duration always stays. For example, an empty
                // artist, 185000 ms and detail "x" give "3:05 · x".
                Text(
                    listOf(artiste, mmss(f.dureeMs), detail)
                        .filter { !it.isNullOrBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (mix) Badge("Mix")
                    Badge(Qualite.badge(f.format, f.debitKbps))
                    // The duplicate badge appears only when LocalDoublons is provided and holds a
                    // level for this id.
                    val doublon = LocalDoublons.current?.niveaux?.get(f.id)
                    doublon?.let { Badge(it.badge) }
                    // Morceau détecté libre de droits : badge avec sa licence.
                    val detection = context.radios.libresDeDroits.detection(f.id)?.takeIf { it.libre }
                    detection?.let { Badge("Libre · ${it.licence}") }
                    badges.forEach { Badge(it.libelle, suspect = it.suspect) }
                }
            }
            MenuFichier(
                f, menu, { menu = it },
                choisirPochette = { vignette = true },
            )
        }
    }
    // The cover sheet lives outside the Card. It opens from the menu's info entry and closes by
    // resetting vignette.
    if (vignette) {
        FeuillePochette(
            artiste = artiste, titre = titre,
            jaquette = null, fichierSeul = true,
            fermer = { vignette = false },
        )
    }
}

/** Petit badge texte ; [suspect] le colore en erreur. */
@Composable
fun Badge(texte: String, suspect: Boolean = false) {
    // suspect only switches the container colour from secondary to error.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (suspect) MaterialTheme.colorScheme.errorContainer
            else MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Text(
            texte, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
