/*
 * Connects the Lidarr request logic in `radios.lidarr` to Compose through three pieces: a button
 * on each track row, a search-and-send dialog, and a batch action. `lidarrRegle` and
 * `demandeLidarr` read two state flows with lifecycle awareness, so every caller recomposes when
 * the rule is toggled or a request changes state. `BoutonLidarr` shows either a status badge for a
 * known request or a button that opens `DialogueLidarr`. The dialog looks up candidate albums and
 * sends the album at once when there is exactly one; otherwise it asks the user to pick.
 * `actionLidarrLot` sends a whole selection in the background scope `radios.portee`, then updates
 * the selection and shows a toast on the main thread.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AlbumLidarr
import fr.talraria.acemymusic.coeur.DemandeLidarr
import fr.talraria.acemymusic.coeur.Lidarr
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.donnees.CandidatsLidarr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Envoi à Lidarr : bouton par ligne titre, dialogue de choix de l'album et
 * action en lot. La logique (recherche de l'album, envoi, libellés d'état)
 * est dans `radios.lidarr` ; ce fichier ne fait que l'attacher à Compose.
 */

@Composable
fun lidarrRegle(): Boolean {
    val radios = getRadios(LocalContext.current)
    // Collection follows the screen lifecycle, so the flag is the last value emitted while the
    // screen was at least STARTED.
    val vue by radios.lidarr.vue.collectAsStateWithLifecycle()
    return vue.regle
}

@Composable
fun demandeLidarr(artiste: String, titre: String): DemandeLidarr? {
    val radios = getRadios(LocalContext.current)
    val demandes by radios.lidarr.demandes.collectAsStateWithLifecycle()
    // The key is remembered per artist and title, so it is not normalised again on every
    // recomposition. The lookup only finds requests stored under this same normalised key; the
    // batch action below uses the same `cleAime` key to match tracks.
    val cle = remember(artiste, titre) { Normalisation.cleAime(artiste, titre) }
    return demandes[cle]
}

/** Pastille affichant l'état d'une demande Lidarr. */
@Composable
fun PastilleLidarr(d: DemandeLidarr, modifier: Modifier = Modifier) {
    // A compact one-line badge that shows only the state label of the request.
    Surface(
        modifier = modifier.testTag("pastille-lidarr"),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Text(
            d.etat.libelle,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Rend le bouton/la pastille « Lidarr » d'une ligne titre, ou rien si la
 * règle est désactivée. Non demandé → demande au tap via DialogueLidarr ;
 * demandé → pastille d'état + « Ouvrir » si un lien est connu.
 */
@Composable
fun BoutonLidarr(artiste: String, titre: String) {
    // When the rule is off, nothing is emitted and none of the state below is created.
    if (!lidarrRegle()) return
    val radios = getRadios(LocalContext.current)
    val connue = demandeLidarr(artiste, titre)
    // The flag is keyed on the track, so a row reused for another track starts with the dialog
    // closed.
    var ouvrirDialogue by remember(artiste, titre) { mutableStateOf(false) }
    val handler = LocalUriHandler.current

    if (connue != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PastilleLidarr(connue)
            // "Ouvrir" appears only when `lien` returns a URL. Any exception from `openUri` is
            // discarded so that a link that cannot be opened does not crash the row.
            radios.lidarr.lien(connue)?.let { url ->
                TextButton(
                    onClick = { runCatching { handler.openUri(url) } },
                    contentPadding = ButtonDefaults.TextButtonContentPadding,
                    modifier = Modifier.testTag("ouvrir-lidarr"),
                ) { Text("Ouvrir", style = MaterialTheme.typography.labelSmall) }
            }
        }
    } else {
        TextButton(
            onClick = { ouvrirDialogue = true },
            contentPadding = ButtonDefaults.TextButtonContentPadding,
            modifier = Modifier.testTag("envoyer-lidarr"),
        ) { Text("Lidarr", style = MaterialTheme.typography.labelSmall) }
    }
    // The dialog sits outside the if/else, so it stays open when the request becomes known
    // mid-send and the row switches to the badge.
    if (ouvrirDialogue) {
        DialogueLidarr(artiste, titre, fermer = { ouvrirDialogue = false })
    }
}

/**
 * Cherche l'album dans Lidarr et l'envoie (une invite de choix seulement
 * si la recherche donne plusieurs résultats), puis montre le résultat.
 */
@Composable
internal fun DialogueLidarr(artiste: String, titre: String, fermer: () -> Unit) {
    val radios = getRadios(LocalContext.current)
    val scope = rememberCoroutineScope()
    // The three states drive the dialog body: `candidats` null means the search is still running,
    // and `resultat` null means nothing has been sent yet.
    var candidats by remember { mutableStateOf<CandidatsLidarr?>(null) }
    var envoiEnCours by remember { mutableStateOf(false) }
    var resultat by remember { mutableStateOf<Result<String>?>(null) }

    // `envoiEnCours` is set before the coroutine starts, so the spinner replaces the choice
    // buttons at once and a second tap cannot send again. The coroutine uses the composition scope
    // and is cancelled if the dialog leaves composition.
    val envoyer: (AlbumLidarr) -> Unit = remember(scope, radios, artiste, titre) {
        { album ->
            envoiEnCours = true
            scope.launch {
                resultat = radios.lidarr.envoyer(artiste, titre, album)
                envoiEnCours = false
            }
        }
    }
    // The search runs once per track. Only the `Un` case sends automatically; `Aucun` and `Choix`
    // are left for the body to display.
    LaunchedEffect(artiste, titre) {
        val c = radios.lidarr.candidats(artiste, titre)
        candidats = c
        if (c is CandidatsLidarr.Un) envoyer(c.album) // un seul résultat : pas d'invite
    }

    val handler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = fermer,
        modifier = Modifier.testTag("dialogue-lidarr"),
        title = { Text("Ajouter à Lidarr") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Blank parts are dropped before joining. For example, artist "" and title "Song"
                // give « Song », with no dangling dash.
                Text(
                    "« ${listOf(artiste, titre).filter { it.isNotBlank() }.joinToString(" – ")} »",
                    style = MaterialTheme.typography.bodyMedium,
                )
                val res = resultat
                val c = candidats
                // Order matters here: a result always wins, then the candidates are shown while no
                // send is running, and every other case shows the spinner. For `Un`, the send
                // starts right away, so the spinner reads "Envoi à Lidarr…" until the result
                // arrives.
                when {
                    res != null -> {
                        // A failure with no message falls back to the generic text from
                        // `Lidarr.messageErreur`.
                        val message = res.fold(
                            onSuccess = { it },
                            onFailure = { it.message ?: Lidarr.messageErreur(0) },
                        )
                        Text(
                            message,
                            color = if (res.isSuccess) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("resultat-lidarr"),
                        )
                    }
                    // `Un` falls into `else -> {}` because its send has already started.
                    c != null && !envoiEnCours -> when (c) {
                        is CandidatsLidarr.Aucun ->
                            Text(c.message,
                                color = MaterialTheme.colorScheme.error)
                        is CandidatsLidarr.Choix -> {
                            Text("Quel album demander ?", style = MaterialTheme.typography.bodySmall)
                            for (album in c.albums) {
                                // Each button sends its own album; once tapped, `envoiEnCours`
                                // hides the list until the result replaces it.
                                OutlinedButton(
                                    onClick = { envoyer(album) },
                                    modifier = Modifier.fillMaxWidth().testTag("choix-lidarr"),
                                ) { Text(album.libelle, maxLines = 2) }
                            }
                        }
                        else -> {}
                    }
                    else -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp).size(20.dp), strokeWidth = 2.dp)
                        Text(
                            if (envoiEnCours) "Envoi à Lidarr…" else "Recherche de l'album…",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            val url = demandeLidarr(artiste, titre)?.let { radios.lidarr.lien(it) }
            if (resultat?.isSuccess == true && url != null) {
                // The link is read again from the request flow, so "Ouvrir dans Lidarr" appears
                // only after a successful send and once the request has a known URL; opening it
                // also closes the dialog.
                TextButton(onClick = {
                    runCatching { handler.openUri(url) }
                    fermer()
                }) { Text("Ouvrir dans Lidarr") }
            } else {
                TextButton(onClick = fermer) { Text("Fermer") }
            }
        },
        dismissButton = {
            if (resultat?.isSuccess == true) {
                // A second close button is shown only after success, next to the open button.
                TextButton(onClick = fermer) { Text("OK") }
            }
        },
    )
}

/**
 * « Envoyer à Lidarr (N) » pour la sélection en lot : envoie les titres
 * choisis et montre un bilan par toast. Les titres dont l'album était
 * incertain restent sélectionnés pour un envoi un par un ; les autres
 * sont retirés de la sélection.
 */
@Composable
fun actionLidarrLot(choix: Selection<String>, l: List<Manquants.Voulu>): ActionLot? {
    // Returning null lets the caller leave the action out entirely when the rule is off.
    if (!lidarrRegle()) return null
    val context = LocalContext.current
    val radios = getRadios(context)
    // The label shows a count only above one: 3 tracks give "Envoyer à Lidarr (3)", while 1 track
    // gives just "Envoyer à Lidarr". The action is inactive on an empty list.
    val n = l.size
    return ActionLot(
        libelle = "Envoyer à Lidarr" + if (n > 1) " ($n)" else "",
        tag = "lidarr-selection",
        actif = l.isNotEmpty(),
        // Le lot part en arrière-plan, l'interface ne l'attend pas.
        agir = {
            val titres = l.map { it.artiste to it.titre }
            android.widget.Toast.makeText(context, "Envoi à Lidarr…",
                android.widget.Toast.LENGTH_SHORT).show()
            radios.portee.launch {
                // `radios.portee` is not tied to this composition, so the batch keeps running
                // after the screen is left. The selection change and toast are switched back to
                // Main.
                val r = radios.lidarr.envoyerLot(titres)
                withContext(Dispatchers.Main) {
                    // Les titres à envoyer un par un restent sélectionnés.
                    val unParUn = r.unParUn.map { Normalisation.cleAime(it.first, it.second) }.toSet()
                    // Every listed key is removed except those of tracks returned in `unParUn`.
                    // For example, with A, B and C sent and B uncertain, A and C leave the
                    // selection and B stays.
                    choix.retirer(l.map { it.cle }.filter { it !in unParUn })
                    // Null parts are dropped, and the rest are joined with line breaks. With 3
                    // tracks over 2 albums, the first line reads "3 titres demandés à Lidarr (2
                    // albums)."; with 5 uncertain tracks, only the first three titles are listed,
                    // followed by "…". Any error from `r.erreur` comes last.
                    val msg = listOfNotNull(
                        if (r.titres > 0)
                            "${r.titres} titre${if (r.titres > 1) "s" else ""} demandé" +
                                "${if (r.titres > 1) "s" else ""} à Lidarr " +
                                "(${r.albums} album${if (r.albums > 1) "s" else ""})."
                        else null,
                        r.unParUn.takeIf { it.isNotEmpty() }?.let { lot ->
                            "${lot.size} à envoyer un par un (album incertain) : " +
                                lot.take(3).joinToString(", ") { "« ${it.second} »" } +
                                if (lot.size > 3) "…" else ""
                        },
                        r.erreur,
                    ).joinToString("\n")
                    // A long toast gives the multi-line report more time on screen than the short
                    // toast shown at start.
                    android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
                }
            }
        },
    )
}
