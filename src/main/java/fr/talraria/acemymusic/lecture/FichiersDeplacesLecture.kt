package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import fr.talraria.acemymusic.coeur.FichierDeplace
import fr.talraria.acemymusic.coeur.FichierEnCours
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.drop

/**
 * Reprise de la lecture quand un fichier local disparaît, se déplace ou est réécrit pendant qu'il joue.
 *
 * [chercher] retrouve le fichier sous son nouvel id ; [retablir] reprend le morceau à la même position,
 * passe au suivant ou s'arrête. [fileSuitIndex] recolle la file quand l'index local change, et
 * [verifierEnCours] recharge le morceau en cours si son fichier a été réécrit.
 */
internal class FichiersDeplacesLecture(private val svc: LectureService) {

    /** Reprises déjà tentées pour un morceau (mediaId, nombre). */
    private var reprises: Pair<String, Int>? = null
    private var reprise: Job? = null
    private var echecs = 0
    private var remplacant: String? = null
    /**
     * L'état du fichier en cours à son chargement (mediaId, état), pour savoir s'il a été réécrit depuis.
     */
    private var chargee: Pair<String, FichierEnCours.Signature>? = null
    /** Rechargement en attente du morceau en cours réécrit. */
    private var rechargement: Job? = null

    /** Vrai pour un morceau de Ma radio ou pour une adresse locale. */
    fun estLocal(item: MediaItem?) =
        item != null && (MaRadio.estMaRadio(item.mediaId) ||
            FichierDeplace.adresseLocale(item.localConfiguration?.uri?.scheme))

    /**
     * Suit l'index des fichiers locaux et recolle la file à chaque changement, sans tenir compte de la
     * première émission.
     */
    fun demarrer() {
        svc.scope.launch {
            // The first emission is the index as it already stands, so nothing has changed yet and
            // the queue is left alone.
            svc.radios.locaux.fiches.drop(1).collect { fiches -> fileSuitIndex(fiches) }
        }
    }

    /** Quand un morceau local est lu, remet les échecs à zéro et mémorise son état. */
    fun lu() {
        val item = svc.player.currentMediaItem ?: return
        if (!estLocal(item)) return
        echecs = 0
        noterEtat(item)
    }

    /** Mémorise l'état du fichier en cours, une seule fois par morceau. */
    private fun noterEtat(item: MediaItem) {
        // Only the first state per track is kept. A later call must not overwrite it with the
        // rewritten state, or the change would never be detected.
        if (chargee?.first == item.mediaId) return
        signature(item)?.let { chargee = item.mediaId to it }
    }

    /** Son état parmi les fichiers à jour ; null si sans état ou hors catalogue. */
    private fun signature(item: MediaItem): FichierEnCours.Signature? =
        MaRadio.morceauDe(item.mediaId)?.let { signature(svc.radios.locaux.fiches.value[it]) }

    private fun signature(f: FichierIndexe?): FichierEnCours.Signature? =
        f?.let { FichierEnCours.Signature(it.dossier, it.nom, it.taille, it.modifie) }

    /**
     * Absorbe le changement de morceau provoqué par le remplacement en cours dans [reprendre].
     * True s'il s'agit du remplaçant.
     */
    fun absorber(item: MediaItem): Boolean {
        // Only the item installed by reprendre matches. Any other change of track is left to the
        // caller.
        if (remplacant == null || item.mediaId != remplacant) return false
        remplacant = null
        svc.maRadio.remplacerEnCours(item)
        return true
    }

    /**
     * Intercepte un échec de lecture : false si le morceau n'est pas local, sinon lance [retablir] et
     * rend true.
     */
    fun surErreur(error: PlaybackException): Boolean {
        val player = svc.player
        val item = player.currentMediaItem ?: return false
        if (!estLocal(item)) return false
        svc.fondu.interrompre()
        // Index, position and play state are taken at the failure, because retablir runs later,
        // after delays.
        val index = player.currentMediaItemIndex
        val position = player.currentPosition
        val reprendre = player.playWhenReady
        // The count applies only to the same mediaId. A failure on another track starts again from
        // zero.
        val deja = reprises?.takeIf { it.first == item.mediaId }?.second ?: 0
        // L'état à l'échec est comparé avec l'état au chargement pour savoir si le fichier a changé.
        val depuis = chargee?.takeIf { it.first == item.mediaId }?.second
        val aEteReecri = FichierEnCours.change(depuis, signature(item))
        // Dans la limite des reprises, une erreur d'entrée/sortie (2000 à 2999) ou un fichier à recharger
        // mérite une recherche.
        val rechercher = deja < REPRISES_MAX &&
            (error.errorCode in 2000 until 3000 || FichierEnCours.recharger(error.errorCode, aEteReecri, deja))
        val defense = FichierEnCours.erreurDeContenu(error.errorCode)
        // With REPRISES_MAX at 2, the third failure in a row of the same track no longer searches
        // (deja = 2).
        reprises = item.mediaId to deja + 1
        // Only the latest recovery runs. An earlier one still waiting is dropped.
        reprise?.cancel()
        reprise = svc.scope.launch { retablir(item, index, position, reprendre, rechercher, defense) }
        return true
    }

    /**
     * Cherche le fichier du morceau en échec, puis le reprend à la même position, passe au suivant ou
     * s'arrête ; voir [surErreur]. [attendre] : laisse au fichier le temps d'être réécrit avant la recherche.
     */
    private suspend fun retablir(item: MediaItem, index: Int, position: Long, jouer: Boolean,
                                 rechercher: Boolean, attendre: Boolean = false) {
        val morceau = MaRadio.morceauDe(item.mediaId)
        // The wait before searching happens only for a content error that will be searched for.
        if (attendre && rechercher) delay(REECRITURE_MS)
        var trouve = if (morceau != null && rechercher) chercher(morceau) else null
        // Faute de résultat, relit l'index puis cherche encore, une seconde fois après une pause.
        if (trouve == null && morceau != null && rechercher) {
            svc.radios.locaux.relire(morceau < 0)
            trouve = chercher(morceau)
        }
        if (trouve == null && morceau != null && rechercher) {
            delay(2_000)
            svc.radios.locaux.relire(morceau < 0)
            trouve = chercher(morceau)
        }
        val player = svc.player
        // Searching and waiting can take seconds. If the player has moved to another track or
        // index meanwhile, the decision below would apply to the wrong item, so nothing is done.
        if (player.currentMediaItem?.mediaId != item.mediaId || player.currentMediaItemIndex != index) return
        val remplacement = trouve?.let { refaire(item, it) }
        // remplacement is non-null only when trouve is, so trouve!! holds.
        val decision = FichierDeplace.suite(if (remplacement != null) trouve!!.id else null, position,
            player.hasNextMediaItem() || rotation(item), echecs)
        if (decision is FichierDeplace.Suite.Reprendre) {
            reprendre(item, remplacement!!, index, decision.positionMs, jouer)
            EtatLecture.introuvables.value = EtatLecture.introuvables.value - item.mediaId
            return
        }
        if (decision == FichierDeplace.Suite.Arreter) { marquer(item); arreter() ; return }
        // echecs counts consecutive skips and feeds FichierDeplace.suite. It is reset by lu() and
        // arreter().
        echecs++ ; marquer(item)
        if (! player.hasNextMediaItem()) {
        // Sans morceau suivant, complète la file et attend un court instant avant de s'arrêter.
            svc.maRadio.completerMaintenant()
            // Waits at most 20 × 500 ms = 10 s for the queue to gain a next track.
            var t = 0 ; while (! player.hasNextMediaItem() && t++ < 20) delay(500)
            if (! player.hasNextMediaItem()) { arreter() ; return }
        }
        player.seekToNextMediaItem() ; player.prepare()
        if (jouer) player.play()
        avis("Fichier introuvable, passé au suivant")
    }

    /** Remplace le morceau par son fichier retrouvé et le reprend à la même position. */
    private fun reprendre(item: MediaItem, remplacement: MediaItem, index: Int, position: Long, jouer: Boolean) {
        val player = svc.player
        // Set while the item is swapped so that absorber takes the resulting change of track for
        // this replacement and not for a new one. It is cleared right after.
        remplacant = remplacement.mediaId
        svc.repriseLocale.remplacer(item, remplacement)
        player.replaceMediaItem(index, remplacement)
        remplacant = null
        // Oublie l'état au chargement : il sera noté pour le nouveau fichier.
        chargee = null
        player.seekTo(index, position)
        player.prepare()
        if (jouer) player.play()
        noterEtat(remplacement)
    }

    /**
     * Stopping also resets the run of skips.
     */
    private fun arreter() { echecs = 0 ; svc.player.pause() ; avis("Fichier introuvable.") }
    private fun marquer(item: MediaItem) { EtatLecture.introuvables.value = EtatLecture.introuvables.value + item.mediaId }
    private fun avis(texte: String) {
        EtatLecture.erreur.value = texte
        EtatLecture.avis.value = texte
        // The notice is cleared after 6 s only if no other notice has replaced it meanwhile.
        svc.scope.launch { delay(6_000); if (EtatLecture.avis.value == texte) EtatLecture.avis.value = null }
    }

    /** Vrai si le morceau appartient à une liste de Ma radio autre que la lecture chez moi. */
    private fun rotation(item: MediaItem): Boolean {
        val liste = MaRadio.normaliser(item.mediaId)
        return liste != null && !LectureChezMoi.est(liste)
    }

    /** Retrouve le fichier d'un ancien id, s'il s'ouvre. Sur IO : l'ouverture touche le stockage. */
    private suspend fun chercher(ancien: Long): FichierIndexe? = withContext(Dispatchers.IO) {
        val radios = svc.radios.locaux
        val fiches = radios.fiches.value
        // Fast path: the old id is still indexed and its file opens.
        fiches[ancien]?.takeIf { ouvrable(ancien) }?.let { return@withContext it }
        // Id absent de l'index : le retrouver sous un autre id ; id présent mais illisible : chercher
        // son remplaçant parmi les fiches.
        val remplace = if (ancien !in fiches) radios.retrouver(ancien)?.takeIf { f -> f.id != ancien } else null
            ?:fiches.takeIf { ancien in it }?.let{FichierDeplace.remplacant(fiche(it.getValue(ancien)),
                fiches.values.map(::fiche))?.let{f -> fiches[f.id]}}
        remplace?.takeIf { ouvrable(it.id) }
    }

    /** Vrai si le fichier s'ouvre réellement : l'index peut encore contenir des fichiers disparus. */
    private fun ouvrable(id: Long) = runCatching {
        // A null descriptor or any exception counts as not openable. use closes the descriptor.
        svc.contentResolver.openAssetFileDescriptor(svc.radios.musique.uri(id), "r")?.use { true } == true
    }.getOrDefault(false)

    private fun fiche(f: FichierIndexe) =
        FichierDeplace.Fiche(f.id, f.cleAudio, f.taille, f.dureeMs, f.sha256)

    private fun morceau(f: FichierIndexe) =
        svc.radios.musique.morceaux.value.find { it.id == f.id } ?: with(f) {
            Morceau(id, artiste, titre, album, dureeMs, albumId, taille, modifie, annee, nom)
        }

    /** Refait l'élément de file pour le fichier retrouvé. */
    private fun refaire(item: MediaItem, f: FichierIndexe) = svc.maRadio.file.refaire(item, morceau(f))

    /**
     * Recolle les morceaux de la file dont l'id a disparu de l'index, par leur fichier retrouvé. Ne fait
     * rien si tous les morceaux sont encore dans l'index.
     */
    private fun fileSuitIndex(fiches: Map<Long, FichierIndexe>) {
        val player = svc.player
        // Nothing is done on an empty queue or while a fade runs.
        if (player.mediaItemCount == 0 || svc.fondu.enCours) return
        verifierEnCours(player.currentMediaItem, fiches)
        val elements = List(player.mediaItemCount) { player.getMediaItemAt(it) }
        val cles = elements.map { if (MaRadio.estMaRadio(it.mediaId))MaRadio.morceauDe(it.mediaId)else null }
        // Returns early when every key is either not from Ma radio (null) or still indexed.
        if (cles.none { it != null && it !in fiches }) return
        val locaux = svc.radios.locaux
        for ((position, idFichier) in FichierDeplace.aRefaire(cles, fiches.keys, player.currentMediaItemIndex) {
            locaux.retrouver(it.toLong())?.id }) {
            val fiche = fiches[idFichier] ?: continue
            // The queue may have changed since the snapshot. Positions now out of range or holding
            // another item are skipped.
            if (position >= player.mediaItemCount || player.getMediaItemAt(position).mediaId != elements[position].mediaId) continue
            player.replaceMediaItem(position, refaire(elements[position], fiche))
        }
    }

    /**
     * Si le fichier du morceau en cours a changé depuis son chargement, lance son rechargement.
     */
    private fun verifierEnCours(item: MediaItem?, fiches: Map<Long, FichierIndexe>) {
        if (item == null || !MaRadio.estMaRadio(item.mediaId)) return
        val depuis = chargee?.takeIf { it.first == item.mediaId }?.second
        val id = MaRadio.morceauDe(item.mediaId) ?: return
        if (!FichierEnCours.change(depuis, signature(fiches[id]))) return
        // Only the latest reload stays pending.
        rechargement?.cancel()
        rechargement = svc.scope.launch { rechargerEnCours(item, id) }
    }

    /** Attend que l'état du fichier se stabilise, puis reprend le morceau en cours sur le nouveau fichier. */
    private suspend fun rechargerEnCours(item: MediaItem, id: Long) {
        var ancre = signature(svc.radios.locaux.fiches.value[id])
        // Up to 4 reads 800 ms apart, so at most 3.2 s. It stops early once two reads in a row
        // give the same state.
        for (i in 1..STABILITE_ESSAIS) {
            delay(REECRITURE_MS)
            val instantane = signature(svc.radios.locaux.fiches.value[id])
            if (instantane == ancre) break
            ancre = instantane
        }
        val player = svc.player
        val fiche = svc.radios.locaux.fiches.value[id] ?: return
        // Le morceau a pu changer pendant l'attente
        if (player.currentMediaItem?.mediaId != item.mediaId
            || svc.fondu.enCours) return
        // Index, position and play state are read now, after the wait, not at detection.
        reprendre(item, refaire(item, fiche), player.currentMediaItemIndex, player.currentPosition, player.playWhenReady)
    }

    private companion object {
        const val JOURNAL = "FichiersDeplaces"
        /** Attente laissée à un fichier en cours de réécriture. */
        const val REECRITURE_MS = 800L
        /** Relevés de l'état du fichier au plus avant son rechargement. */
        const val STABILITE_ESSAIS = 4
        /** Reprises avec recherche au plus pour un même morceau. */
        const val REPRISES_MAX = 2
    }
}
