/*
 * Shows, filters and sorts albums by how complete they are against the official MusicBrainz track
 * list, using the albumsComplets repository reached through the context's radios.
 * rememberCompletudes reads cached results, which feed filtrerAlbums, the chips and the per-album
 * label. PanneauAlbumComplet first gets an Issue from the cache or from charger, then computes a
 * Completude off the main thread and draws a header and a grid of tracks. From the grid,
 * DialogueAssocierPiste builds the identifiers to write with associerPisteOfficielle and passes
 * them to acquerir, which prepares a backup, asks Android for consent and then writes.
 * DialoguePistesManquantes records the missing tracks in the library and opens the "A_OBTENIR"
 * list.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.AlbumMusicBrainz
import fr.talraria.acemymusic.coeur.AlbumsComplets
import fr.talraria.acemymusic.coeur.Completude
import fr.talraria.acemymusic.coeur.EtatPiste
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.PisteAlbum
import fr.talraria.acemymusic.coeur.PisteRapprochee
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.IdentifiantsMusicBrainz
import fr.talraria.acemymusic.donnees.DepotAlbumsComplets
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Complétude des albums au regard de la liste officielle des pistes
 * (MusicBrainz), via [fr.talraria.acemymusic.donnees.DepotAlbumsComplets].
 */

/** Complétudes en cache des albums donnés (lecture seule du cache). */
@Composable
internal fun rememberCompletudes(
    albums: List<String>,
    actif: Boolean,
): Map<String, Completude> {
    // radios is the shared app-level object reached through the Context extension; every
    // composable below reads the repository and the index from it.
    val radios = LocalContext.current.radios
    // Any change to the repository's version restarts the effect below, so cached results are read
    // again after each load.
    val version by radios.albumsComplets.version.collectAsStateWithLifecycle()
    // Un changement du nombre de fiches redessine aussi les complétudes en cache.
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    // Until the first effect has finished, the map is empty. While actif is false, the last map
    // read is returned unchanged, not cleared.
    var completudes by remember { mutableStateOf<Map<String, Completude>>(emptyMap()) }
    // The effect restarts only when one of these keys changes. A change to a fiche that keeps the
    // same number of fiches does not trigger a new read.
    LaunchedEffect(albums, actif, version, fiches.size) {
        if (actif) completudes = radios.albumsComplets.completudesEnCache(albums)
    }
    return completudes
}

/** Réduit une liste d'albums selon le filtre et le tri demandés. Ne manipule
 *  que les clés d'album (champ `.first`). */
internal fun <T> filtrerAlbums(
    groupes: List<Pair<String, T>>,
    c: Map<String, Completude>,
    filtre: FiltreCompletude,
    parTaux: Boolean,
): List<Pair<String, T>> {
    var res = groupes
    // An album with no cache entry gives null, which equals neither true nor false. Such albums
    // appear only under TOUS.
    res = when (filtre) {
        FiltreCompletude.TOUS -> res
        FiltreCompletude.COMPLETS -> res.filter { c[it.first]?.complet == true }
        FiltreCompletude.INCOMPLETS -> res.filter { c[it.first]?.complet == false }
    }
    // In compareBy, false sorts before true, and the negated rate sorts in descending order. For
    // example, A at 1.0, B at 0.5 and an uncached C come out as A, B, C. Equal rates fall back to
    // the lowercased key.
    if (parTaux) {
        res = res.sortedWith(
            compareBy(
                { c[it.first] == null }, // albums sans cache calculé : descendent en fin de liste
                { -(c[it.first]?.taux ?: 0.0) }, // plus complets d'abord, les incomplets en bas
                { it.first.lowercase() },
            ),
        )
    }
    // With TOUS and no sort, this is the input list itself, not a copy.
    return res
}

/** Puces « à vue » filtrant la liste selon la complétude en cache. */
@Composable
internal fun PucesCompletude(
    filtre: FiltreCompletude,
    changer: (FiltreCompletude) -> Unit,
    parTaux: Boolean,
    changerTri: (Boolean) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clicking the chip that is already selected resets the filter to TOUS, so the two chips
        // act as exclusive toggles that can both be off.
        for (choix in listOf(FiltreCompletude.COMPLETS, FiltreCompletude.INCOMPLETS)) {
            // The test tag comes from the lowercased enum name, for example "filtre-complets".
            FilterChip(
                selected = filtre == choix,
                onClick = { changer(if (filtre == choix) FiltreCompletude.TOUS else choix) },
                label = { Text(if (choix == FiltreCompletude.COMPLETS) "Complets" else "Incomplets") },
                modifier = Modifier.testTag("filtre-${choix.name.lowercase()}"),
            )
        }
        // The sort chip works independently of the filter; it only flips the boolean passed back
        // to the caller.
        FilterChip(
            selected = parTaux,
            onClick = { changerTri(!parTaux) },
            label = { Text("Trier par complétude") },
            modifier = Modifier.testTag("tri-completude"),
        )
    }
}

/** Ligne de complétude d'un album téléchargé (lecture du cache, « à vue »). */
@Composable
internal fun LibelleCompletude(completude: Completude?) {
    val texte =
        when {
            // A null value means the cache has no entry for this album.
            completude == null -> "non vérifié"
            completude.complet -> "Complet ✓ (${completude.total} pistes)"
            else -> "${completude.libelle} présentes"
        }
    Text(
        texte,
        style = MaterialTheme.typography.labelSmall,
        color =
            if (completude?.complet == true) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        modifier = Modifier.testTag("completude-album"),
    )
}

/** Panneau déroulé d'un album : grille des pistes officielles face aux fiches
 *  indexées. [fichiers] = fiches de l'album, dont les fichiers indexés sont
 *  relus ici ; [nom] = nom affiché de l'album. */
@Composable
internal fun PanneauAlbumComplet(
    nom: String,
    fichiers: List<FicheBiblio>,
) {
    val radios = LocalContext.current.radios
    val albumsComplets = radios.albumsComplets
    // Le dépôt donne la parution retenue ([DepotAlbumsComplets.Issue]) ;
    // [DepotAlbumsComplets.charger] est relancé à la demande (« Actualiser »,
    // « Réessayer »).
    var essai by remember(nom) { mutableIntStateOf(0) }
    // The issue is seeded from the cache, so a known album shows at once without calling charger.
    // Because it is keyed on nom, switching albums resets it.
    var issue by remember(nom) {
        mutableStateOf<DepotAlbumsComplets.Issue?>(
            albumsComplets.albumEnCache(nom)?.let(DepotAlbumsComplets.Issue::Trouve),
        )
    }
    val version by albumsComplets.version.collectAsStateWithLifecycle()
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    // Loading happens only when the user asked for it or nothing was cached. Each fiche is read
    // again by id, and any fiche no longer indexed is dropped by mapNotNull.
    LaunchedEffect(nom, essai) {
        if (essai > 0 || issue == null) {
            val chargee = fichiers.mapNotNull { radios.locaux.fiche(it.id) }
            issue = albumsComplets.charger(nom, chargee, essai > 0)
        }
    }
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.fillMaxWidth().testTag("album-complet"),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(10.dp)) {
            // The local val encours allows a smart cast of the delegated state; a null value means
            // loading is still in progress.
            when (val encours = issue) {
                null -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("Pistes de l'album sur MusicBrainz…")
                    }
                }
                // Aucune parution exploitable.
                DepotAlbumsComplets.Issue.Introuvable ->
                    Text(
                        "Album introuvable sur MusicBrainz : impossible de dire s'il est complet.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                DepotAlbumsComplets.Issue.Indisponible ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "MusicBrainz ne répond pas pour l'instant.",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        // Setting issue to null first brings back the spinner, and incrementing
                        // essai relaunches charger with a forced refresh.
                        TextButton(onClick = { issue = null; essai++ }) { Text("Réessayer") }
                    }
                is DepotAlbumsComplets.Issue.Trouve -> {
                    val album = encours.album
                    // Recalcul au changement d'album, de version du dépôt et
                    // de nombre de fiches.
                    var completude by remember(album) { mutableStateOf<Completude?>(null) }
                    // The completeness is recomputed when the repository version changes or the
                    // number of fiches changes, so newly indexed files show up.
                    LaunchedEffect(album, version, fiches.size) {
                        completude = verifierCompletude(albumsComplets, encours)
                    }
                    // Nothing is drawn under a found album until the first computation has
                    // finished.
                    completude?.let { c ->
                        EnteteAlbumComplet(c, actualiser = { issue = null; essai++ })
                        PistesAlbum(c)
                    }
                }
            }
        }
    }
}

/** En-tête du panneau : titre, bilan, pistes manquantes et « Actualiser ». */
@Composable
private fun EnteteAlbumComplet(
    c: Completude,
    actualiser: () -> Unit,
) {
    // Local flag that opens the missing-tracks dialog; it is not kept across album changes of the
    // caller.
    var manquantes by remember { mutableStateOf(false) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "${c.album.titre} · ${AlbumsComplets.libelleType(c.album)}${c.album.date?.take(4)?.let { " · $it" } ?: ""}",
            style = MaterialTheme.typography.titleSmall,
        )
        // The empty onClick makes this chip a display-only badge showing the completeness label.
        AssistChip(
            onClick = {},
            label = { Text(c.libelle) },
            modifier = Modifier.testTag("completude"),
        )
        // Seulement pour un album incomplet qui a des pistes.
        if (!c.complet && c.total > 0) {
            OutlinedButton(onClick = { manquantes = true }, modifier = Modifier.testTag("pistes-manquantes")) {
                Text("Pistes manquantes")
            }
        }
        TextButton(onClick = actualiser) { Text("Actualiser") }
    }
    Text(
        text =
            "D'après MusicBrainz (parution ${c.album.releaseId.take(8)}…, CC0) ; " +
                "« peut-être » : à vérifier, jamais compté ni écrit d'office.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The dialog stays composed while the flag is true; closing it sets the flag back to false.
    if (manquantes) DialoguePistesManquantes(c, fermer = { manquantes = false })
}

/** Grille des pistes officielles face aux fiches indexées (pistes non
 *  présentes : voir « Pistes manquantes »). */
@Composable
private fun PistesAlbum(c: Completude) {
    // The track chosen for association; while it is non-null, the association dialog is shown
    // under the grid.
    val piste = remember { mutableStateOf<PisteRapprochee?>(null) }
    val app = LocalContext.current.radios
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 2,
        modifier = Modifier.fillMaxWidth(),
    ) {
        for (rapprochee in c.pistes) {
            // Couleur et libellé selon l'état de la piste.
            val (couleur, libelle) =
                when (rapprochee.etat) {
                    EtatPiste.PRESENTE -> MaterialTheme.colorScheme.primary to "présente"
                    EtatPiste.PEUT_ETRE -> Color(0xFFB26A00) to "peut-être"
                    EtatPiste.ABSENTE -> MaterialTheme.colorScheme.error to "absente"
                }
            // With maxItemsInEachRow = 2, weight(1f) splits each row into two columns of equal
            // width.
            Card(
                modifier = Modifier.weight(1f).testTag("piste-${rapprochee.etat.code}"),
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(
                        "${numero(rapprochee.piste, c.album)} ${rapprochee.piste.titre}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(libelle, color = couleur, style = MaterialTheme.typography.labelSmall)
                    // fichier is a string id. If it is not numeric or the fiche has left the
                    // index, no file name and no "Associer…" button are shown. The lookup runs on
                    // each recomposition.
                    val fiche = rapprochee.fichier?.toLongOrNull()?.let { app.locaux.fiche(it) }
                    if (fiche != null) {
                        Text(
                            fiche.nom,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        TextButton(onClick = { piste.value = rapprochee }) { Text("Associer…") }
                    }
                }
            }
        }
    }
    // Association d'une fiche présente à la piste officielle choisie (écrit
    // les IDs MusicBrainz dans le fichier). Voir [DialogueAssocierPiste].
    piste.value?.let { rapprochee ->
        DialogueAssocierPiste(c.album, rapprochee, fermer = { piste.value = null })
    }
}

/** Numérotation affichée (« 5. » ou, en multi-disques, « 1-5. »). */
private fun numero(
    p: PisteAlbum,
    album: AlbumMusicBrainz,
): String = if (album.pistes.any { it.disque != p.disque }) "${p.disque}-${p.position}." else "${p.position}."

/**
 * Minutes are not wrapped into hours. For example, 125000 ms gives 2 and 125 % 60 = 5, so "2:05",
 * and 3900000 ms gives "65:00".
 */
private fun duree(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/**
 * Dialogue d'association d'une piste officielle à une fiche présente :
 * écouter, confronter les métadonnées, puis écrire les IDs MusicBrainz de la
 * piste dans le fichier ([acquerir]).
 */
@Composable
private fun DialogueAssocierPiste(
    brainz: AlbumMusicBrainz,
    rapprochee: PisteRapprochee,
    fermer: () -> Unit,
) {
    // Small helper that shows a long Toast; it is used for every outcome of the confirm button.
    fun dire(
        contexte: Context,
        texte: String,
    ) = Toast.makeText(contexte, texte, Toast.LENGTH_LONG).show()

    val contexte = LocalContext.current
    val radios = contexte.radios
    // When the track has no numeric file id, fermer is called during composition and the function
    // returns, so no dialog is drawn.
    val id = rapprochee.fichier?.toLongOrNull()
    if (id == null) {
        fermer()
        return
    }
    // This indexed snapshot is used for display only; at confirm time associerPisteOfficielle
    // reads the fiche from the index again.
    val indexe = radios.locaux.fiche(id)
    if (indexe == null) {
        fermer()
        return
    }
    val portee = rememberCoroutineScope()
    // The write-consent handle is obtained during composition because acquerir needs it later from
    // inside the coroutine.
    val demander = rememberDemandeEcriture()
    // While true, outside taps, Annuler and the confirm button are all ignored, so only one
    // association runs at a time.
    var enCours by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!enCours) fermer() },
        title = { Text("Associer à la piste ${rapprochee.piste.position}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The durations are added only when the official track length is known, and they
                // put it next to the file's own length.
                val durations =
                    rapprochee.piste.dureeMs?.let {
                        " (${duree(it)} ; fichier ${duree(indexe.dureeMs)})"
                    } ?: ""
                Text(
                    "« ${indexe.nom} »\n→ ${rapprochee.piste.position}. " +
                        "${rapprochee.piste.artiste} – ${rapprochee.piste.titre}$durations",
                    style = MaterialTheme.typography.bodySmall,
                )
                BoutonsEcoute(id)
                Text(
                    "Seuls les identifiants MusicBrainz de la piste sont écrits " +
                        "dans le fichier (copie de secours, accord d'Android, ↶ Annuler).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            Button(
                enabled = !enCours,
                onClick = {
                    enCours = true
                    portee.launch {
                        // Returns null when the fiche is no longer indexed; otherwise it returns
                        // the identifier map to write and whether anything would change.
                        val resultat =
                            associerPisteOfficielle(contexte, indexe, brainz, rapprochee.piste)
                        // The busy flag is cleared before acquerir runs, so the buttons are
                        // enabled again while Android's consent is pending.
                        enCours = false
                        // There are three outcomes: the fiche is gone, nothing changes, or a write
                        // is needed. On a write failure the dialog stays open, so the user can try
                        // again.
                        when {
                            resultat == null -> {
                                dire(contexte, "Cette fiche n'existe plus dans ta bibliothèque.")
                                fermer()
                            }
                            resultat.inchange -> {
                                dire(contexte, "Titre déjà associé à la piste ${rapprochee.piste.position}.")
                                fermer()
                            }
                            else ->
                                // Écriture de la copie de secours → accord Android (une fiche).
                                acquerir(
                                    contexte = contexte,
                                    fichiers = listOf(resultat.cible),
                                    demander = demander,
                                    onSucces = {
                                        dire(contexte, "${indexe.nom} associé à la piste ${rapprochee.piste.position}.")
                                        fermer()
                                    },
                                    onEchec = { libelle -> dire(contexte, "$libelle : association NON écrite.") },
                                    onAnnule = {
                                        dire(contexte, "${indexe.nom} : association non cochée.")
                                        fermer()
                                    },
                                )
                        }
                    }
                },
            ) {
                // While the work runs, the spinner replaces the button label.
                if (enCours) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("Je confirme l'association (écrire)")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = fermer, enabled = !enCours) { Text("Annuler") }
        },
    )
}

/** Dialogue : pistes officielles non présentes, à ajouter à « À obtenir »,
 *  puis ouverture de cette liste dans la bibliothèque. */
@Composable
private fun DialoguePistesManquantes(
    c: Completude,
    fermer: () -> Unit,
) {
    val contexte = LocalContext.current
    val app = contexte.radios
    // Both ABSENTE and PEUT_ETRE tracks count as missing, and the title shows the same count.
    val manquantes = c.pistes.filter { it.etat != EtatPiste.PRESENTE }
    // On confirm, each missing track's artist and title go to bibliotheque.noterValide with an
    // empty third argument and the current time in epoch seconds. A Toast follows, then the dialog
    // closes and the app navigates to the list.
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Pistes manquantes : ${manquantes.size}") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Each row uses the same numbering as the grid, with a disc prefix only for
                // multi-disc albums.
                items(manquantes) { m ->
                    Text(
                        "${numero(m.piste, c.album)} ${m.piste.artiste} – ${m.piste.titre}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val maintenant = System.currentTimeMillis() / 1000
                    manquantes.forEach { m ->
                        app.bibliotheque.noterValide(m.piste.artiste, m.piste.titre, "", maintenant)
                    }
                    Toast.makeText(
                        contexte,
                        "${manquantes.size} titres dans « À obtenir » : NewPipe s'ouvre de là, un titre à la fois.",
                        Toast.LENGTH_LONG,
                    ).show()
                    fermer()
                    // On atterrit aussitôt sur la liste enrichie.
                    Navigation.ouvrir(Destination.bibliotheque(OngletMaMusique.A_COMPLETER, "A_OBTENIR"))
                },
                modifier = Modifier.testTag("ajouter-a-obtenir"),
            ) { Text("Ajouter fiches à « À obtenir »") }
        },
        dismissButton = {
            TextButton(onClick = fermer) { Text("Fermer") }
        },
    )
}

/** Complétude de l'album trouvé face aux fiches indexées, calculée hors du fil principal. */
private suspend fun verifierCompletude(
    depot: DepotAlbumsComplets,
    trouve: DepotAlbumsComplets.Issue.Trouve,
): Completude = withContext(Dispatchers.Default) { depot.completude(trouve.album) }

/** L'écriture à faire ([cible] : la fiche et ses identifiants MusicBrainz) ; [inchange] si la fiche les porte déjà. */
private class AssociationPiste(val cible: Pair<FichierIndexe, Map<Identifiant, List<String>?>>) {
    /**
     * True when, for every proposed identifier, the fiche's current values equal the proposal,
     * with null read as an empty list. An empty map is therefore always unchanged.
     */
    val inchange: Boolean get() = cible.second.all { (id, v) -> cible.first.ids().tous(id) == v.orEmpty() }
}

/**
 * Les identifiants de la [piste] officielle de [brainz] (enregistrement, piste et parution) à
 * écrire dans [indexe], relue dans l'index ; null si la fiche n'y est plus.
 */
private fun associerPisteOfficielle(
    contexte: Context,
    indexe: FichierIndexe,
    brainz: AlbumMusicBrainz,
    piste: PisteAlbum,
): AssociationPiste? {
    // The fiche is read from the index again, so an entry removed since the dialog opened gives
    // null instead of a stale write.
    val f = contexte.radios.locaux.fiche(indexe.id) ?: return null
    // The recording, release-track and release ids pass through propres before being compared with
    // what the file already has.
    val proposes = IdentifiantsMusicBrainz.propres(
        mapOf(
            Identifiant.MB_RECORDING to listOf(piste.recordingId),
            Identifiant.MB_RELEASETRACK to listOf(piste.releaseTrackId),
            Identifiant.MB_ALBUM to listOf(brainz.releaseId),
        ),
    )
    // aEcrire compares the file's current identifiers with the proposals, with both flags false,
    // and the result is paired with the fiche.
    return AssociationPiste(f to IdentifiantsMusicBrainz.aEcrire(f.ids(), proposes, albumOuTitreChange = false, empreinte = false))
}

/**
 * Écrit les identifiants de [fichiers] : copie de secours préparée, accord d'Android, puis
 * écriture. [onEchec] reçoit la raison d'un échec, [onAnnule] est appelé si Android refuse.
 */
private suspend fun acquerir(
    contexte: Context,
    fichiers: List<Pair<FichierIndexe, Map<Identifiant, List<String>?>>>,
    demander: DemandeEcriture,
    onSucces: () -> Unit,
    onEchec: (String) -> Unit,
    onAnnule: () -> Unit,
) {
    val radios = contexte.radios
    val corrections = radios.corrections
    // The non-local return in getOrElse makes the first failed preparation report through onEchec
    // and end acquerir before any consent is asked. The note counts only the identifiers with a
    // non-null value.
    val preparees = fichiers.map { (f, identifiants) ->
        corrections.preparer(
            f, emptyMap(), null, "tags",
            listOf("Identifiants MusicBrainz : ${identifiants.count { it.value != null }} écrits"),
            "MusicBrainz", identifiants,
        ).getOrElse { return onEchec(it.message ?: "préparation impossible") }
    }
    // Consent is requested once for the ids of all prepared fiches; the callback receives whether
    // Android agreed.
    demander.demander(preparees.map { it.fiche.id }) { ok ->
        if (!ok) {
            // On refusal, every prepared correction is abandoned before onAnnule is called, so
            // nothing is written.
            preparees.forEach(corrections::abandonner)
            onAnnule()
            return@demander
        }
        // The writes run on radios.portee, an app-level scope, so they continue after the dialog
        // has closed. firstNotNullOfOrNull stops at the first failure, and any later preparations
        // are not applied.
        radios.portee.launch {
            val echec = preparees.firstNotNullOfOrNull { p -> corrections.appliquer(p).exceptionOrNull() }
            // The callbacks show Toasts and change Compose state, so they are switched to the main
            // thread.
            withContext(Dispatchers.Main) {
                if (echec == null) onSucces() else onEchec(echec.message ?: "écriture impossible")
            }
        }
    }
}
