/*
 * Shows a bottom sheet that lists moods as cards in an adaptive grid, and tapping a card either
 * plays that mood or opens its sheet. The composable reads four lifecycle-aware flows from the app
 * object: mood state, exclusions, tracks and indexed files. From these it derives the visible
 * moods and the last one played. A per-card preview map is computed off the main thread by a keyed
 * effect, and each card looks up its own entry by mood id. When every mood is hidden, a single
 * full-width message offers to unhide them all.
 */
package fr.talraria.acemymusic.ui.humeurs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.humeur.EtatHumeurs
import fr.talraria.acemymusic.coeur.humeur.ExclusionsHumeur
import fr.talraria.acemymusic.coeur.humeur.GestionHumeurs
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.LibellesHumeur
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.lecture.ApercuHumeur
import fr.talraria.acemymusic.lecture.ApercuHumeurs
import fr.talraria.acemymusic.ui.VignetteFichier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Feuille « Quelle humeur ? ». La dernière écoutée, si elle existe, reste en tête ; les
 * autres s'affichent en cartes par humeur, à lancement direct. Chaque carte porte une
 * micro-frise des premiers fichiers de son aperçu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleHumeurs(
    surChoix: (Humeur) -> Unit,
    fermer: () -> Unit,
) {
    val radios = getRadios(LocalContext.current)
    // Each collected flow triggers recomposition when it emits, and collection pauses while the
    // lifecycle is below STARTED.
    val etat by radios.humeurs.etat.collectAsStateWithLifecycle()
    val exclusions by radios.humeurs.exclusions.collectAsStateWithLifecycle()
    val morceaux by radios.musique.morceaux.collectAsStateWithLifecycle()
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    // Both values are recomputed from the current state on every recomposition, so hiding a mood
    // updates the grid right away.
    val visibles = GestionHumeurs.visibles(etat)
    val derniere = GestionHumeurs.derniere(etat)
    // APERÇU PAR CARTE : recalculé hors du thread principal quand les morceaux, les
    // exclusions ou les humeurs perso changent ; les cartes gardent leur dernier aperçu
    // le temps du calcul.
    var apercus by remember { mutableStateOf<Map<String, ApercuHumeur>>(emptyMap()) }
    // The effect is keyed on tracks, exclusions and only the custom moods of the state. A change
    // to any other field, such as the hidden set, does not recompute previews. A key change
    // cancels the running calculation before starting a new one.
    LaunchedEffect(morceaux, exclusions, etat.perso) {
        // The map is assigned back on the composition's dispatcher only once the calculation
        // completes, so a cancelled run never overwrites the previous previews.
        apercus = withContext(Dispatchers.Default) {
            calculerApercus(radios, etat, morceaux, exclusions)
        }
    }
    // Dismissing only calls the caller's callback, so the caller must stop composing this sheet
    // for it to close.
    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .testTag("feuille-humeurs"),
        ) {
            Text(
                "Quelle humeur ?",
                style = MaterialTheme.typography.titleLarge,
            )
            // The height cap keeps a long catalogue scrolling inside the sheet instead of growing
            // it without bound.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 160.dp),
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                derniere?.let {
                    // The last-played card spans the whole row and uses a fixed key, so it can
                    // appear alongside its own regular card without a key collision.
                    item(key = "derniere", span = { GridItemSpan(maxLineSpan) }) {
                        CarteHumeur(it, apercus[it.id], fiches, "Dernière écoutée", true, surChoix)
                    }
                }
                // Keying by mood id lets the grid keep each card's identity when the visible list
                // changes order.
                items(visibles, key = { it.id }) { humeur ->
                    CarteHumeur(humeur, apercus[humeur.id], fiches, null, false, surChoix)
                }
                // The empty message depends only on the visible list, so it can appear under the
                // last-played card.
                if (visibles.isEmpty()) {
                    item(key = "vide", span = { GridItemSpan(maxLineSpan) }) { MessageVide(etat, radios) }
                }
            }
        }
    }
}

/**
 * Renders one mood card; a null preview means no calculation has finished yet, and a preview
 * flagged as empty turns the card's main action into opening the mood sheet.
 */
@Composable
private fun CarteHumeur(
    humeur: Humeur,
    apercu: ApercuHumeur?,
    fiches: Map<Long, FichierIndexe>,
    titre: String?,
    miseEnAvant: Boolean,
    surChoix: (Humeur) -> Unit,
) {
    // For example, a null preview gives "…", and a non-empty preview with a widened selection
    // gives the track-count label followed by " · élargi".
    val resume = when {
        apercu == null -> "…"
        apercu.rien -> "Rien sur ce téléphone · À écouter ailleurs"
        else -> LibellesHumeur.titres(apercu.nombre) + if (apercu.elargi != null) " · élargi" else ""
    }
    // Remembered per mood so the card click and the button share one stable callback across
    // recompositions.
    val ouvrirFiche = remember(humeur) { { DemandeHumeurs.ouvrirFiche(humeur.id) } }
    Card(
        // Sans rien d'écoutable sur le téléphone, la carte ouvre la fiche au lieu de lancer.
        onClick = { if (apercu != null && apercu.rien) ouvrirFiche() else surChoix(humeur) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("carte-humeur")
            .semantics { contentDescription = "${titre?.let { "$it : " } ?: ""}${humeur.nom}, $resume" },
        colors = if (miseEnAvant) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The text column takes weight 1 so long names wrap or ellipsize while the button
            // keeps its place at the end of the row.
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    titre?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                    Text(
                        humeur.nom,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        resume,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                TextButton(onClick = ouvrirFiche, modifier = Modifier.testTag("fiche-humeur")) {
                    Text("Fiche", style = MaterialTheme.typography.labelMedium)
                }
            }
            // MICRO-FRISE : les premiers fichiers de l'aperçu ; une fiche non résolue laisse
            // sa case vide.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // With no preview yet, the strip has no cells at all rather than empty
                // placeholders.
                val premiers = apercu?.premiers.orEmpty()
                premiers.forEach { parApercu ->
                    val biblio = fiches[parApercu]?.biblio()
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(6.dp)),
                    ) {
                        biblio?.let { VignetteFichier(it, Modifier.size(44.dp), true) }
                    }
                }
            }
        }
    }
}

/** L'aperçu de chaque humeur du catalogue, calculé d'un coup. */
private fun calculerApercus(
    radios: RadiosApp,
    etat: EtatHumeurs,
    morceaux: List<Morceau>,
    exclusions: ExclusionsHumeur,
): Map<String, ApercuHumeur> = ApercuHumeurs(radios).calculer(GestionHumeurs.toutes(etat), morceaux, exclusions)

/** Aucune humeur affichée : toutes sont masquées ; « Tout afficher » les remet dans la grille. */
@Composable
private fun MessageVide(etat: EtatHumeurs, radios: RadiosApp) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Toutes les humeurs sont masquées.", style = MaterialTheme.typography.bodyMedium)
        // This clears the hidden flag of every mood in the state captured at this composition.
        // Each call to masquer goes through the app's mood manager, which then emits a new state.
        TextButton(onClick = { etat.masquees.forEach { radios.humeurs.masquer(it, false) } }) {
            Text(LibellesHumeur.TOUT_AFFICHER)
        }
    }
}
