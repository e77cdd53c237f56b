/*
 * Compose rows that offer candidate cover images for one track, identified by artist and title,
 * and pass the one the user taps to the caller through `voir`. RangeeParutions shows release
 * covers kept in `radios.fiches`, fetching credits once when nothing is cached. RangeeYouTube
 * shows a square YouTube image and a cropped video thumbnail. Each tap builds a PochetteProposee
 * holding a preview, a caption and a lambda that records that image as the track's cover through
 * `radios.pochettes`.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.acemymusic.coeur.ApercuPochette
import fr.talraria.acemymusic.coeur.PochetteYouTube
import fr.talraria.acemymusic.radios
import java.io.File

/**
 * A 96 dp clickable tile with a cropped, rounded image and a one-line caption; `image` is passed
 * straight to Coil, and the callers here give it either a URL string or a local File.
 */
@Composable
fun CaseChoixPochette(
    image: Any?,
    legende: String,
    choisir: () -> Unit,
) {
    Column(
        modifier = Modifier.width(96.dp).clickable(onClick = choisir),
    ) {
        AsyncImage(
            model = image,
            contentDescription = legende,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(6.dp)),
        )
        Text(
            legende,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun RangeeParutions(
    artiste: String,
    titre: String,
    voir: (PochetteProposee) -> Unit,
) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    // Remembered per track: null means the releases are not known yet, while a list, even an empty
    // one, means the lookup has been done; the first read is taken synchronously from
    // `radios.fiches`.
    val parutions = remember(artiste, titre) {
        mutableStateOf(radios.fiches.parutions(artiste, titre))
    }
    val credits = remember(artiste, titre) {
        mutableStateOf(false)
    }
    // Runs only when the first read found nothing: it turns on the loading line, waits for the
    // credits lookup, then reads the releases again and stores an empty list instead of null so
    // the state shows that the lookup has finished.
    LaunchedEffect(artiste, titre) {
        if (parutions.value != null) return@LaunchedEffect
        credits.value = true
        radios.fiches.credits(artiste, titre)
        parutions.value = radios.fiches.parutions(artiste, titre) ?: emptyList()
        credits.value = false
    }
    // URLs whose image failed to load
    val echecs = remember(artiste, titre) {
        mutableStateListOf<String>()
    }
    // Recomputed on every composition: a release is hidden once its image has failed to load or
    // once its URL is excluded for this track.
    val visibles = (parutions.value ?: emptyList()).filter { parution ->
        parution.url !in echecs &&
            !radios.pochettes.exclue(artiste, titre, parution.url)
    }
    // The whole section, title included, is skipped when nothing is loading and nothing is left to
    // show; for example, 3 releases where 2 images failed and 1 is excluded render nothing.
    if (!credits.value && visibles.isEmpty()) return

    Text("Parutions MusicBrainz", style = MaterialTheme.typography.titleSmall)
    if (credits.value) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            Text(
                "Crédits MusicBrainz…",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    LazyRow(
        modifier = Modifier.testTag("rangee-parutions"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keying by URL lets each tile keep its identity when failed images drop out of the list.
        items(visibles, key = { parution -> parution.url }) { parution ->
            val annee = parution.date?.take(4)?.takeIf { it.isNotBlank() }
            Column(
                modifier = Modifier
                    .width(96.dp)
                    .clickable {
                        // The caption joins title, year and group with " · ", for example "Album ·
                        // 1997 · Group"; the action passes the release URL to `depuisUrl` with the
                        // source tag "caa".
                        voir(
                            PochetteProposee(
                                parution.url,
                                ApercuPochette.grande(parution.url),
                                listOfNotNull(
                                    parution.titre,
                                    annee,
                                    parution.groupe,
                                ).joinToString(" · "),
                            ) {
                                radios.pochettes.depuisUrl(
                                    artiste,
                                    titre,
                                    parution.url,
                                    "caa",
                                    true,
                                )
                            },
                        )
                    },
            ) {
                AsyncImage(
                    model = parution.url,
                    contentDescription = parution.titre,
                    contentScale = ContentScale.Crop,
                    onError = { echecs += parution.url },
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(6.dp)),
                )
                Text(
                    parution.titre,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    listOfNotNull(annee, parution.groupe).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun RangeeYouTube(
    artiste: String,
    titre: String,
    voir: (PochetteProposee) -> Unit,
) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    // Without a video id the function returns before drawing anything, so no YouTube section
    // appears.
    val videoId = remember(artiste, titre) {
        radios.pochettesYouTube.videoId(artiste, titre)
    } ?: return
    // May be null, in which case only the cropped thumbnail tile can appear.
    val carre = remember(artiste, titre) {
        radios.pochettesYouTube.carree(artiste, titre)
    }
    val vignette = remember(videoId) { mutableStateOf<File?>(null) }
    // The cropped thumbnail is produced off the composition and its tile appears only once
    // `recadrer` returns a file.
    LaunchedEffect(videoId) {
        vignette.value = radios.pochettesYouTube.recadrer(videoId)
    }

    Text("YouTube", style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        if (carre != null) {
            CaseChoixPochette(carre, "YouTube Music") {
                voir(
                    PochetteProposee(carre, carre, "YouTube Music") {
                        radios.pochettes.depuisUrl(
                            artiste,
                            titre,
                            carre,
                            "youtube",
                            true,
                        )
                    },
                )
            }
        }
        vignette.value?.let { vignetteRecadree ->
            CaseChoixPochette(vignetteRecadree, "Vignette recadrée") {
                voir(
                    PochetteProposee(
                        vignetteRecadree,
                        vignetteRecadree,
                        "Vignette YouTube recadrée",
                    ) {
                        // The action returns a Result: it fails with "Vignette indisponible." when
                        // the thumbnail bytes cannot be read, otherwise it saves those bytes under
                        // the name `PochetteYouTube.vignette` derives from the video id.
                        val octets = radios.pochettesYouTube.octetsVignette(videoId)
                            ?: return@PochetteProposee Result.failure(
                                IllegalStateException("Vignette indisponible."),
                            )
                        radios.pochettes.enregistrer(
                            artiste,
                            titre,
                            octets,
                            PochetteYouTube.vignette(videoId),
                            source = "youtube",
                        )
                    },
                )
            }
        }
    }
}
