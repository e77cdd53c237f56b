/*
 * Shows the app's "what's new" announcements in three parts: a banner, an entry in the About
 * section, and a modal bottom sheet that both of them open. The banner and the entry get the same
 * quoiDeNeuf repository through getRadios. Each passes points, the version history and the items
 * to check into FeuilleQuoiDeNeuf, and each closes the sheet through its own saved boolean. The
 * sheet switches between recent points and the full history of versions, with cards laid out in an
 * adaptive grid. Private card composables and two text helpers format each genre and date.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.PointNouveaute
import fr.talraria.acemymusic.coeur.VersionNouveautes

/**
 * Bandeau « Quoi de neuf » : affiché en tête d’écran tant qu’une annonce est
 * en attente, il ouvre la feuille détaillée des nouveautés.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BandeauQuoiDeNeuf() {
    val depot = getRadios(LocalContext.current).quoiDeNeuf
    // The banner is collected only while the lifecycle is at least started. A null value means
    // nothing is pending, and then the banner is not composed at all.
    val annonce = depot.annonce.collectAsStateWithLifecycle().value
    // The open flag is saveable, but points and verifier below use plain remember. After the
    // activity is recreated, the sheet reopens with empty lists, so it falls back to recents() and
    // shows no items to check.
    var ouverte by rememberSaveable { mutableStateOf(false) }
    // Nouveautés de la feuille, figées à son ouverture.
    var points by remember { mutableStateOf<List<PointNouveaute>>(emptyList()) }
    var verifier by remember { mutableStateOf<List<String>>(emptyList()) }

    if (annonce != null) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .testTag("bandeau-quoi-de-neuf"),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            ),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "Quoi de neuf dans la version ${depot.actuelle}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                )
                // The banner line shows the first point, plus a count of the other points. With
                // three points, it reads "first text (et 2 de plus)". With no points, it shows how
                // many items need checking: "1 point." or "3 points.", and "0 point." if both
                // lists are empty.
                val premier = annonce.points.firstOrNull()
                Text(
                    premier?.let {
                        it.texte +
                            if (annonce.points.size > 1) " (et ${annonce.points.size - 1} de plus)" else ""
                    }
                        ?: "À vérifier sur votre téléphone : " +
                        "${annonce.verifier.size} point${if (annonce.verifier.size > 1) "s" else ""}.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    maxLines = 2,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The announcement's lists are copied here, at the moment of the click. This
                    // lets the open sheet keep its content even if annonce changes or turns null
                    // while it is showing.
                    TextButton(onClick = {
                        points = annonce.points
                        verifier = annonce.verifier
                        ouverte = true
                    }) {
                        Text("Voir le détail")
                    }
                    // OK only calls depot.marquerVu(). The banner goes away only when the annonce
                    // flow later emits null.
                    TextButton(onClick = { depot.marquerVu() }) {
                        Text("OK")
                    }
                }
                // Starting the checks from here marks the announcement as seen, as OK does.
                CarteAVerifier(annonce.verifier, fermer = depot::marquerVu)
            }
        }
    }
    if (ouverte) {
        // Sans points figés, la feuille retombe sur les nouveautés récentes.
        val specifiques = points
        // An empty frozen list covers two cases: the sheet was opened after a recreation, or the
        // announcement had only items to check. In both cases the sheet shows the recent points
        // instead, still headed by any frozen items to check.
        val pointsFeuille = if (specifiques.isEmpty()) {
            depot.recents()
        } else {
            specifiques
        }
        FeuilleQuoiDeNeuf(
            points = pointsFeuille,
            versions = depot.versions,
            verifier = verifier,
            fermer = { ouverte = false },
        )
    }
}

/**
 * Entrée « Quoi de neuf » dans la section « À propos ».
 */
@Composable
fun EntreeQuoiDeNeuf() {
    // Unlike the banner, this entry reads recents() and aVerifier() again on every recomposition
    // while the sheet is open, so nothing is frozen.
    val quoiDeNeuf = getRadios(LocalContext.current).quoiDeNeuf
    var ouvert by rememberSaveable { mutableStateOf(false) }
    TextButton(
        onClick = { ouvert = true },
        modifier = Modifier.testTag("a-propos-quoi-de-neuf"),
    ) {
        Text("Quoi de neuf")
    }
    if (ouvert) {
        FeuilleQuoiDeNeuf(
            points = quoiDeNeuf.recents(),
            versions = quoiDeNeuf.versions,
            verifier = quoiDeNeuf.aVerifier(),
            fermer = { ouvert = false },
        )
    }
}

/**
 * Feuille « Quoi de neuf » partagée (bandeau et « À propos ») : points
 * récents ou historique complet des versions, dans une grille adaptative.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleQuoiDeNeuf(
    points: List<PointNouveaute>,
    versions: List<VersionNouveautes>,
    verifier: List<String> = emptyList(),
    fermer: () -> Unit,
) {
    // The history toggle belongs to the sheet. It starts again at the recent view each time the
    // caller brings the sheet back into composition.
    var tout by rememberSaveable { mutableStateOf(false) }

    // Swiping the sheet away or tapping outside it calls fermer. fermer clears the caller's flag,
    // and that removes the sheet from composition.
    ModalBottomSheet(onDismissRequest = fermer) {
        val marge = 16.dp
        val espaceBase = 10.dp
        val margeFin = 24.dp

        // The column count comes from the width left after the 16dp side margins, with 10dp
        // between columns. A 700dp-wide sheet leaves 668dp, enough for two columns of at least
        // 300dp. A typical phone width gets one column.
        val columns = GridCells.Adaptive(minSize = 300.dp)
        val contentPadding = PaddingValues(start = marge, end = marge, bottom = margeFin)
        val horizontalArrangement = Arrangement.spacedBy(espaceBase)
        val verticalArrangement = Arrangement.spacedBy(espaceBase)
        val modifier = Modifier
            .fillMaxWidth()
            .testTag("feuille-quoi-de-neuf")

        LazyVerticalGrid(
            columns = columns,
            modifier = modifier,
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
            horizontalArrangement = horizontalArrangement,
        ) {
            // En-tête pleine largeur, toujours visible : bascule entre les
            // points récents et l’historique complet.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Quoi de neuf", style = MaterialTheme.typography.titleLarge)
                    // The button label names the view that a tap switches to, not the view being
                    // shown. In the recent view it also tells how many versions the history holds.
                    TextButton(onClick = { tout = !tout }) {
                        Text(
                            if (tout) "Nouveautés récentes"
                            else "Tout l’historique (${versions.size} versions)"
                        )
                    }
                }
            }
            if (!tout) {
                // Points à vérifier en tête, puis les nouveautés.
                if (verifier.isNotEmpty()) {
                    // The checklist spans the full row so that it stays above every point card,
                    // whatever the number of columns.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    "À vérifier sur votre téléphone",
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                verifier.forEach { element ->
                                    Text("· $element", style = MaterialTheme.typography.bodySmall)
                                }
                                // This button closes the sheet through the same fermer callback as
                                // dismissing it.
                                TextButton(onClick = fermer) {
                                    Text("Fermer")
                                }
                            }
                        }
                    }
                }
                // The empty message appears only when both lists are empty. A sheet that has only
                // items to check shows just that card.
                if (points.isEmpty() && verifier.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            "Aucune nouveauté à afficher.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // There is one cell per point, addressed by index and flowing through the adaptive
                // columns.
                items(points.size) { index -> CartePoint(points[index]) }
            } else {
                // Historique complet : une carte par version, identifiée par son numéro.
                items(versions.size, key = { index -> versions[index].version }) { index ->
                    CarteVersion(versions[index])
                }
            }
        }
    }
}

/**
 * A point card puts the display label for its genre above the point's full text.
 */
@Composable
internal fun CartePoint(nouveaute: PointNouveaute) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                libelleGenre(nouveaute.genre),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(nouveaute.texte, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun CarteVersion(nouveautes: VersionNouveautes) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                nouveautes.version,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty date string hides the date line. Any other string goes through dateLisible,
            // which returns it unchanged if it is not in year-month-day form.
            if (nouveautes.date.isNotEmpty()) {
                Text(
                    dateLisible(nouveautes.date),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each point of the version becomes a single line, "label · text", inside that
            // version's card.
            nouveautes.points.forEach { point ->
                Text(
                    "${libelleGenre(point.genre)} · ${point.texte}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The version's items to check are joined into one comma-separated line, shown only
            // when there is at least one.
            if (nouveautes.verifier.isNotEmpty()) {
                Text(
                    "À vérifier sur votre téléphone : " +
                        nouveautes.verifier.joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * This maps change-type keys to labels for display: "Ajouté" becomes "Nouveau" and "Modifié"
 * becomes "Amélioré". "Corrigé" and "Retiré" stay the same, and any unknown key is returned as it
 * is.
 */
internal fun libelleGenre(g: String): String = when (g) {
    "Ajouté" -> "Nouveau"
    "Modifié" -> "Amélioré"
    "Corrigé" -> "Corrigé"
    "Retiré"  -> "Retiré"
    else      -> g
}

// Convertit une date AAAA-MM-JJ en JJ/MM/AAAA ; toute autre forme est rendue telle quelle.
internal fun dateLisible(d: String): String {
    // The anchors require the whole string to match exactly four, two and two digits. A value with
    // a time suffix or single-digit parts does not match and is returned as it is.
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(d) ?: return d
    // The groups come out in order as year, month, day, and are reassembled as day/month/year.
    val (a, mo, j) = m.destructured
    return "$j/$mo/$a"
}
