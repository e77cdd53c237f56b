/*
 * Renders the body of a cover-picking dialog for one artist and title, driven entirely by state
 * objects and callbacks supplied by the caller. Every pick, whether from the two suggestion rows
 * or a tile in the found-image grid, only replaces apercu. While enCours is true, the suggestion
 * rows and grid give way to a download spinner and the Use button is disabled. A typed or pasted
 * address is turned into an image link on each recomposition and, when valid, saved through
 * enregistrer. The browser button records the search in app.pochettes before opening it.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ApercuPochette
import fr.talraria.acemymusic.coeur.ImageTrouvee
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.Titre
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All fields are vals holding either caller-owned MutableState or callbacks, so an instance can be
 * rebuilt on every recomposition without losing anything.
 */
internal class ContenuDialogueChoixPochette(
    private val artiste: String,
    private val titre: String,
    private val app: RadiosApp,
    private val context: Context,
    private val enCours: MutableState<Boolean>,
    private val apercu: MutableState<PochetteProposee?>,
    private val images: MutableState<List<ImageTrouvee>?>,
    private val erreur: MutableState<String?>,
    private val portee: CoroutineScope,
    private val fermer: () -> Unit,
    private val adresse: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The scroll state is remembered by position in the composition, not kept on this object.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both suggestion rows disappear while enCours is true; each reports a pick only by
            // replacing apercu.
            if (!enCours.value) {
                RangeeParutions(artiste, titre) { apercu.value = it }
            }
            if (!enCours.value) {
                RangeeYouTube(artiste, titre) { apercu.value = it }
            }
            if (enCours.value) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator()
                    Text(text = "  Téléchargement…")
                }
            } else {
                // Three cases follow. A non-null images shows the grid. An error alone shows
                // nothing here, since its message is drawn below. Both null shows the search
                // spinner. An empty list is non-null, so it gives an empty grid rather than the
                // spinner.
                if (images.value != null || erreur.value != null) {
                    if (images.value != null) {
                        // Adaptive columns are at least 96 dp wide, so a 320 dp-wide area gives
                        // (320 + 6) / (96 + 6) = 3 columns. The 320 dp height cap is required
                        // because a lazy grid inside a vertically scrolling Column needs a bounded
                        // height.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(
                                minSize = 96.dp,
                            ),
                            modifier = Modifier.heightIn(
                                max = 320.dp,
                            ),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A tap copies the full image URL, page, title and artist into a
                            // PochetteProposee, while the tile itself only shows the miniature.
                            items(images.value!!) { image ->
                                Column(
                                    modifier = Modifier.clickable { apercu.value = PochetteProposee(vignette = image.vignette ?: image.image, grande = image.image ?: image.vignette, legende = ApercuPochette.legende(image.largeur, image.hauteur, image.domaine), enregistrer = { app.pochettes.choisir(artiste, titre, image) }) }.padding(
                                        all = 6.dp,
                                    ),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Tiles without a miniature keep only their caption; the image
                                    // is bounded to 96 dp on both sides, matching the column
                                    // minimum.
                                    if (image.vignette != null) {
                                        AsyncImage(
                                            model = image.vignette,
                                            contentDescription = image.titre ?: "pochette",
                                            modifier = Modifier.sizeIn(
                                                maxWidth = 96.dp,
                                                maxHeight = 96.dp,
                                            ),
                                        )
                                    }
                                    // The caption falls back to an em dash when the title is
                                    // missing and is cut at three lines.
                                    Text(text = image.titre ?: "—", fontSize = 10.sp, maxLines = 3)
                                }
                            }
                        }
                    }
                } else {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        Text(text = "  Recherche sur DuckDuckGo…")
                    }
                }
            }
            // Shown in every state, including under the grid or the download spinner, whenever
            // erreur is non-null.
            erreur.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(
                onClick = {
                    openBrowser(
                        app = app,
                        artiste = artiste,
                        titre = titre,
                        context = context,
                    )
                },
            ) {
                Text(text = "Chercher dans le navigateur")
            }
            Text(text = "Dans le navigateur : partagez l\'image (ou son lien) vers acé myMusic, ou collez son adresse ici.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field's value is the trimmed text, so leading or trailing spaces never stay
                // in adresse, even when pasted.
                OutlinedTextField(
                    value = adresse.value,
                    onValueChange = { adresse.value = it.trim() },
                    modifier = Modifier.weight(
                        weight = 1.0f,
                    ),
                    label = { Text(text = "Adresse de l'image") },
                    singleLine = true,
                )
                // Recomputed from the current text on each recomposition; a null result keeps the
                // Use button disabled.
                val url = PochetteManuelle.lienImage(adresse.value)
                // The save lambda captures the url from this composition and is handed to
                // enregistrer with the scope, busy flag, error state and close callback. The
                // button is also off while enCours is true.
                TextButton(
                    onClick = {
                        enregistrer(
                            portee = portee,
                            enCours = enCours,
                            context = context,
                            fermer = fermer,
                            erreur = erreur,
                            suite = { app.pochettes.depuisUrl(artiste, titre, url!!) },
                        )
                    },
                    enabled = url != null && !enCours.value,
                ) {
                    Text(text = "Utiliser")
                }
            }
            Text(text = "La pochette choisie reste sur ce téléphone : jamais envoyée au site ni synchronisée.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Enregistre en arrière-plan, puis ferme ou affiche le refus.
    private fun enregistrer(
        portee: CoroutineScope,
        enCours: MutableState<Boolean>,
        context: Context,
        fermer: () -> Unit,
        erreur: MutableState<String?>,
        suite: suspend () -> Result<Unit>,
    ) {
        enCours.value = true
        portee.launch {
            suite()
                .onSuccess {
                    Toast.makeText(context, "Pochette enregistrée sur ce téléphone.", Toast.LENGTH_SHORT).show()
                    fermer()
                }
                .onFailure { erreur.value = it.message ?: "Image refusée." }
            enCours.value = false
        }
    }

    // Remembers which title was searched, then opens the image search in the browser; a missing browser is ignored.
    fun openBrowser(
        app: RadiosApp,
        artiste: String,
        titre: String,
        context: Context,
    ) {
        // Stored before the launch, so the title and the current time in milliseconds are recorded
        // even when no activity opens.
        app.pochettes.derniereRecherche = Pair(first = Titre(artiste, titre), second = System.currentTimeMillis())
        // The Result is discarded, so a failed launch sets nothing in erreur and leaves the dialog
        // as it was.
        context.runCatching({
            startActivity(Intent("android.intent.action.VIEW", Uri.parse(PochetteManuelle.urlRecherche(artiste, titre))).addFlags(268435456))
        })
    }
}
