/*
 * Compose dialogs for acting on a track's cover: a chip opens a sheet from which the user can pick
 * among searched images, paste an image address, search the web, report a wrong cover, drop a
 * manual cover, or redo or undo the automatic lookup. The sheet holds two flags that swap its
 * whole content for the picker or the report dialog, so only one dialog shows at a time. Every
 * close callback ends up calling the sheet's own close, so a finished or dismissed sub-dialog ends
 * the whole flow. All writes go through radios.pochettes in coroutines from
 * rememberCoroutineScope, and a successful write closes the dialog.
 */
package fr.talraria.acemymusic.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.coeur.ApercuPochette
import fr.talraria.acemymusic.coeur.ImageTrouvee
import fr.talraria.acemymusic.coeur.MotifPochette
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.Titre
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.launch

/**
 * Rien à montrer tant qu'il n'y a pas de morceau : pas de puce, donc
 * pas de feuille.
 *
 * [state] : l'ouverture de la feuille, quand on veut la piloter de l'extérieur.
 */
@Composable
fun ActionsPochette(artiste: String, titre: String, jaquette: String?, state: MutableState<Boolean>? = null) {
    // Remembered before the blank-title return, so the fallback flag keeps its slot on every
    // composition and is used only when no outside state is passed.
    val interne = remember { mutableStateOf(false) }
    val ouvert = state ?: interne
    // With a blank title neither the chip nor the sheet is drawn, even if an outside state is
    // already true.
    if (titre.isBlank()) return
    AssistChip(
        onClick = { ouvert.value = true },
        label = { Text("Pochette") },
        leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
    )
    // Closing the sheet writes false back into the same state, so an outside owner sees it closed
    // too.
    if (ouvert.value)
        FeuillePochette(artiste, titre, jaquette, fermer = { ouvert.value = false })
}

/**
 * Tout ce qu'on peut faire de la pochette d'un morceau.
 *
 * [depuisInformations] : la feuille est ouverte depuis la fiche, qui n'a pas
 * à se rouvrir sur elle-même. [fichierSeul] : pas de nouvelle recherche
 * proposée quand la pochette ne vient pas de la radio.
 */
@Composable
fun FeuillePochette(
    artiste: String,
    titre: String,
    jaquette: String?,
    depuisInformations: Boolean = false,
    fichierSeul: Boolean = false,
    fermer: () -> Unit,
) {
    val context = LocalContext.current
    val radios = context.radios
    val choisies by radios.pochettes.choisies.collectAsStateWithLifecycle()
    // Recomputed each time the chosen-covers flow emits, so the remove button appears or vanishes
    // without reopening the sheet.
    val manuel = PochetteManuelle.cle(artiste, titre) in choisies
    val sansPochette by radios.pochettes.sansPochette.collectAsStateWithLifecycle()
    // Called on every composition rather than collected, so it only changes when something else
    // recomposes the sheet.
    val surLaRadio = radios.pochettes.radioPourTitre(artiste, titre)
    val scope = rememberCoroutineScope()
    // choisir and signaler replace the sheet entirely, coller only toggles the paste row, lien
    // holds the trimmed address, and erreur holds the last save failure shown at the bottom.
    var choisir by remember { mutableStateOf(false) }
    var coller by remember { mutableStateOf(false) }
    var signaler by remember { mutableStateOf(false) }
    var lien by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }

    // ------------------------------------------------------------------
    // Le choix et le signalement vivent dans leurs propres dialogues.
    // ------------------------------------------------------------------
    if (choisir) {
        // The picker's close also closes the sheet, so picking or dismissing never returns to this
        // menu.
        DialogueChoixPochette(artiste, titre) { choisir = false; fermer() }
        return
    }
    if (signaler) {
        // From the report dialog, choisirLaBonne clears signaler and sets choisir; since the
        // choisir branch is tested first, the next composition shows the picker.
        DialogueSignalerPochette(
            artiste,
            titre,
            jaquette,
            fermer = { signaler = false; fermer() },
            choisirLaBonne = { signaler = false; choisir = true },
        )
        return
    }

    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {},
        dismissButton = { TextButton(onClick = fermer) { Text("Fermer") } },
        title = { Text("Pochette") },
        text = {
            Column(
                // Le menu peut être plus haut que l'écran : il défile.
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // L'entête : la pochette en cours, puis le morceau.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Without a cover URL the header is just the text column.
                    if (jaquette != null)
                        AsyncImage(
                            model = jaquette,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .heightIn(max = 96.dp)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(8.dp)),
                        )
                    Column(horizontalAlignment = Alignment.Start) {
                        // Blank parts are dropped before joining, so ("", "Song") shows "Song"
                        // with no dangling dash, while ("A", "B") shows "A — B".
                        Text(
                            listOf(artiste, titre).filter { it.isNotBlank() }.joinToString(" — "),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // Hidden when the sheet was opened from the information screen, which
                        // would otherwise open on top of itself.
                        if (!depuisInformations)
                            TextButton(onClick = {
                                Informations.ouvrir(
                                    DemandeInfos(artiste, titre, pochette = jaquette, onglet = OngletInfos.POCHETTE)
                                )
                                fermer()
                            }) {
                                Text("Infos")
                            }
                    }
                }

                // Only sets the flag; the next composition takes the early-return branch into the
                // picker.
                TextButton(onClick = { choisir = true }) { Text("Choisir") }

                // Hiding the row keeps whatever was typed in lien.
                TextButton(onClick = { coller = !coller }) { Text("Coller") }
                if (coller) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = lien,
                            onValueChange = { lien = it.trim() },
                            label = { Text("Adresse de l'image") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // Recomputed from lien each composition; a null result disables the save
                        // button below.
                        val image = PochetteManuelle.lienImage(lien)
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The old message is cleared before each attempt so a retry
                                    // does not show a stale failure.
                                    erreur = null
                                    // The captured image is the one from the composition that drew
                                    // the button; the elvis return only guards a null that the
                                    // disabled state already excludes. A failure leaves the sheet
                                    // open with the message.
                                    radios.pochettes.depuisUrl(artiste, titre, image ?: return@launch)
                                        .onSuccess {
                                            Toast.makeText(context, "Pochette enregistrée.", Toast.LENGTH_SHORT).show()
                                            fermer()
                                        }
                                        .onFailure { erreur = it.message ?: "Image refusée." }
                                }
                            },
                            enabled = image != null,
                        ) { Text("Enregistrer") }
                    }
                }

                // The title and the current time in milliseconds are stored as a pair before the
                // browser is launched.
                TextButton(onClick = {
                    radios.pochettes.derniereRecherche = Titre(artiste, titre) to System.currentTimeMillis()
                    // Sans navigateur, il n'y a simplement rien à ouvrir.
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
                        // composition's context is not an Activity; runCatching swallows any
                        // failure and the sheet closes either way.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(PochetteManuelle.urlRecherche(artiste, titre)))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                    fermer()
                }) { Text("Chercher sur le web") }

                // Reporting is offered only when a cover is shown, which the report dialog relies
                // on.
                if (jaquette != null)
                    TextButton(onClick = { signaler = true }) { Text("Signaler") }

                // Shown only when this track's key is among the manually chosen covers.
                if (manuel)
                    TextButton(onClick = {
                        scope.launch {
                            radios.pochettes.retirer(artiste, titre)
                            fermer()
                        }
                    }) { Text("Retirer ma pochette") }

                if (titre.isNotBlank()) {
                    // When the cover comes from the radio, offer to drop it; otherwise offer a new
                    // lookup unless fichierSeul is set, in which case neither button appears.
                    if (surLaRadio)
                        TextButton(onClick = {
                            scope.launch {
                                radios.pochettes.revenirAuto(artiste, titre)
                                fermer()
                            }
                        }) { Text("Ne pas garder l'image de la radio") }
                    else if (!fichierSeul)
                        TextButton(onClick = {
                            scope.launch {
                                radios.pochettes.chercherPourCarte(artiste, titre)
                                fermer()
                            }
                        }) { Text("Chercher à nouveau") }
                }

                // Sits at the end of the scrolling column, so a long menu may need scrolling to
                // reveal it.
                erreur?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

// ---------------------------------------------------------------------------
// Choisir la bonne pochette
// ---------------------------------------------------------------------------

/**
 * On cherche des images pour le morceau et on les aligne.
 * L'utilisateur choisit — c'est lui le juge.
 */
@Composable
fun DialogueChoixPochette(artiste: String, titre: String, fermer: () -> Unit) {
    val context = LocalContext.current
    val radios = context.radios
    val scope = rememberCoroutineScope()
    // null means the search is still running, an empty list means it found nothing; the when below
    // relies on that distinction.
    var images by remember { mutableStateOf<List<ImageTrouvee>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // While true, image taps, the address field and the save button are disabled, so two saves
    // cannot overlap from this dialog.
    var enCours by remember { mutableStateOf(false) }
    var adresse by remember { mutableStateOf("") }
    var proposee by remember { mutableStateOf<PochetteProposee?>(null) }

    // Enregistre en arrière-plan, puis ferme ou affiche le refus.
    fun enregistrer(bloc: suspend () -> Result<Unit>) {
        enCours = true
        scope.launch {
            bloc()
                .onSuccess {
                    Toast.makeText(context, "Pochette enregistrée sur ce téléphone.", Toast.LENGTH_SHORT).show()
                    fermer()
                }
                .onFailure { erreur = it.message ?: "Image refusée." }
            // Reset after either outcome; on failure the dialog stays open and erreur takes over
            // the content area.
            enCours = false
        }
    }

    // Keyed on artiste and titre, so the search restarts if either changes and is cancelled when
    // the dialog leaves composition.
    LaunchedEffect(artiste, titre) {
        radios.pochettes.chercherImages(artiste, titre)
            .onSuccess { images = it }
            .onFailure { erreur = it.message ?: "Recherche impossible." }
    }

    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {},
        dismissButton = { TextButton(onClick = fermer) { Text("Fermer") } },
        title = { Text("Pochette de « $titre »", overflow = TextOverflow.Ellipsis, maxLines = 2) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Local copies let the when smart-cast the nullable state values.
                val trouvees = images
                val message = erreur
                // The error branch is tested first, so a failed save also hides the image list
                // until the dialog is reopened.
                when {
                    message != null -> Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    trouvees == null ->
                        Text("Recherche…", style = MaterialTheme.typography.bodySmall)
                    trouvees.isEmpty() ->
                        Text("Aucune image trouvée.", style = MaterialTheme.typography.bodySmall)
                    else -> trouvees.forEach { image ->
                        AsyncImage(
                            model = image.vignette ?: image.image,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(enabled = !enCours) {
                                    // A tap only proposes the image: each URL slot falls back to
                                    // the other one, and the save itself is deferred into the
                                    // preview's enregistrer block.
                                    proposee = PochetteProposee(
                                        image.vignette ?: image.image,
                                        image.image ?: image.vignette,
                                        ApercuPochette.legende(image.largeur, image.hauteur, image.domaine),
                                    ) {
                                        // This is the block later run by enregistrer, and only
                                        // after the preview is confirmed.
                                        radios.pochettes.choisir(artiste, titre, image)
                                    }
                                },
                        )
                    }
                }
                OutlinedTextField(
                    value = adresse,
                    onValueChange = { adresse = it.trim() },
                    label = { Text("Adresse de l'image") },
                    singleLine = true,
                    enabled = !enCours,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Recomputed from the trimmed address each composition; null keeps the button
                // disabled and the onClick guard repeats the check.
                val lien = PochetteManuelle.lienImage(adresse)
                TextButton(
                    onClick = { if (lien != null) enregistrer { radios.pochettes.depuisUrl(artiste, titre, lien) } },
                    enabled = !enCours && lien != null,
                ) { Text("Enregistrer") }
            }
        },
    )

    // Image choisie : on regarde ce que ça donne AVANT d'écrire.
    proposee?.let { p ->
        DialogueApercuPochette(
            p,
            {
                // The preview is cleared before the save starts, so it closes at once while
                // enCours disables the picker underneath.
                proposee = null
                enregistrer(p.enregistrer)
            },
            { proposee = null },
        )
    }
}

// ---------------------------------------------------------------------------
// Signaler une pochette incorrecte
// ---------------------------------------------------------------------------

/**
 * Signale une pochette fausse, puis propose d'en choisir une autre.
 */
@Composable
fun DialogueSignalerPochette(
    artiste: String,
    titre: String,
    jaquette: String?,
    fermer: () -> Unit,
    choisirLaBonne: () -> Unit,
) {
    val radios = LocalContext.current.radios
    val scope = rememberCoroutineScope()
    // Starts on AUTRE_MORCEAU and survives recomposition; the body edits it and the actions read
    // it when sending.
    val motif = remember { mutableStateOf(MotifPochette.AUTRE_MORCEAU) }
    // Après l'envoi, le dialogue ne se ferme pas d'un coup : il dit ce qui
    // s'est passé, et ce qu'on peut faire de plus.
    val fait = remember { mutableStateOf(false) }

    // fait and motif are passed as MutableState objects rather than values, so the body, the
    // actions and the close button all read and write the same state, and the title switches as
    // soon as the actions set fait.
    AlertDialog(
        onDismissRequest = fermer,
        dismissButton = { DialogueSignalerPochetteFermer(fait, fermer) },
        title = { Text(if (fait.value) "Pochette écartée" else "Pochette incorrecte") },
        text = { DialogueSignalerPochetteCorps(artiste, titre, fait, motif) },
        // The sheet offers « Signaler » only with a cover, so jaquette is set here.
        confirmButton = {
            DialogueSignalerPochetteActions(radios, fait, motif, scope, artiste, titre, jaquette.orEmpty(), choisirLaBonne)
        },
    )
}
