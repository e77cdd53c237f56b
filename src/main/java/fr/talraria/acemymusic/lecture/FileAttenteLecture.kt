package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.FileAttente
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.OrdreAleatoire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pilotage de la file d'attente de **Ma Radio** : ajout de morceaux et mode
 * aléatoire sur ce qui reste à jouer après le morceau en cours.
 */
class FileAttenteLecture(
    private val svc: LectureService,
) {
    /**
     * `true` quand le morceau en cours fait partie de la liste lue par
     * [LectureChezMoi].
     */
    fun parListe(): Boolean = LectureChezMoi.est(svc.player.currentMediaItem?.mediaId)

    // --- Mélange --------------------------------------------------------------

    /** L'ordre d'avant l'activation, pour que la bascule soit réversible. */
    private var origine: List<String>? = null

    /** Station (id normalisé du morceau en cours) au moment de l'activation du mélange. */
    private var stationAleatoire: String? = null

    /**
     * Coupe le mélange dès que le morceau en cours n'est plus de la station
     * mélangée, ou ne fait plus partie de la liste.
     */
    fun surChangement() {
        // The mix stays on only while the current track is still from the station that was mixed
        // and still in the list.
        if (!EtatLecture.aleatoire.value) return
        val station = MaRadio.normaliser(svc.player.currentMediaItem?.mediaId)
        if (station == stationAleatoire && parListe()) return
        // Dropping the saved order keeps a later toggle-off from restoring an order from another
        // station.
        origine = null
        EtatLecture.aleatoire.value = false
        svc.majBoutons()
    }

    /** Active ou coupe le mélange. */
    fun basculerAleatoire() = definirAleatoire(!EtatLecture.aleatoire.value)

    /**
     * Mélange ce qui reste à jouer à l'activation, et le **défait** ensuite
     * grâce à l'ordre mémorisé. Hors de [parListe], ou sans rien à jouer après
     * le morceau en cours, le mélange est simplement coupé.
     */
    fun definirAleatoire(actif: Boolean) {
        val player = svc.player

        // This returns Unit, so `return aleatoireEfface()` clears the mix and leaves the function
        // in one step.
        val aleatoireEfface = {
            EtatLecture.aleatoire.value = false
            origine = null
        }
        if (!parListe()) return aleatoireEfface()

        // This is empty when the current track is the last one. For example, with the current
        // index 9 and 10 items, the range is 10 until 10.
        val aJouer = debut() until player.mediaItemCount
        if (aJouer.count() < 1) return aleatoireEfface()

        val ids = aJouer.map { player.getMediaItemAt(it).mediaId }
        val placeEnsuite = FileAttente.placeEnsuite(demandes())

        val destination = if (actif) {
            // The order is saved before mixing, so turning the mix off can undo it.
            origine = ids
            stationAleatoire = MaRadio.normaliser(player.currentMediaItem?.mediaId)
            OrdreAleatoire.melanger(ids, placeEnsuite)
        } else {
            // With no saved order, for example after surChangement cleared it, the current order
            // is kept as it is.
            val memorisee = origine ?: ids
            origine = null
            OrdreAleatoire.restaurer(ids, memorisee, placeEnsuite)
        }

        // Seuls les déplacements, un à un : le morceau en cours reste en place.
        for ((de, vers) in OrdreAleatoire.deplacements(OrdreAleatoire.permutation(ids, destination))) {
            // Positions are relative to debut(). Only items after the current one move, so the
            // current index stays the same between moves.
            player.moveMediaItem(debut() + de, debut() + vers)
        }

        // The flag is set only after every move is done.
        EtatLecture.aleatoire.value = actif
        svc.maRadio.analyserSuivant()
        svc.majBoutons()
    }

    /** Première position après le morceau en cours. */
    private fun debut(): Int = svc.player.currentMediaItemIndex + 1

    /** Pour chaque morceau après le courant, s'il a été demandé à la main. */
    private fun demandes(): List<Boolean> =
        (debut() until svc.player.mediaItemCount).map {
            svc.player.getMediaItemAt(it).demandeALaMain()
        }

    // --- Ajout ----------------------------------------------------------------

    /**
     * Ajoute le morceau [fichier] à la file, uniquement quand le morceau en
     * cours est de Ma Radio.
     *
     * [place] vaut -2 pour la fin de la file, -1 pour la place « ensuite »
     * donnée par [FileAttente.placeEnsuite], et sinon une position bornée
     * après le morceau en cours.
     */
    fun ajouter(fichier: Long, place: Int): Boolean {
        // Returning true only means the addition was started. The item can still be dropped later
        // if the track is not found.
        val courant = svc.player.currentMediaItem?.takeIf { MaRadio.estMaRadio(it.mediaId) } ?: return false

        svc.scope.launch {
            // The lookup and rebuild run off the main thread, and the player is touched only after
            // coming back.
            val item = withContext(Dispatchers.IO) {
                val morceau = morceau(fichier) ?: return@withContext null
                svc.maRadio.file.refaire(courant, morceau).marqueDemande()
            } ?: return@launch

            val player = svc.player
            // The position is worked out after the lookup, because the queue may have changed
            // meanwhile. With the current index 3 and 10 items, place 2 gives 4 and place 50 gives
            // 10.
            val pos = when (place) {
                -2 -> player.mediaItemCount
                -1 -> debut() + FileAttente.placeEnsuite(demandes())
                else -> place.coerceIn(debut(), player.mediaItemCount)
            }
            player.addMediaItem(pos, item)

            svc.maRadio.analyserSuivant()
        }
        return true
    }

    private fun morceau(fichier: Long): Morceau? {
        val morceaux = svc.radios.musique.morceaux.value
        val laDonnee = morceaux.find { it.id == fichier }
        if (laDonnee != null) return laDonnee
        // Sinon, on passe par l'index des fichiers locaux pour retrouver le morceau.
        val local = svc.radios.locaux.retrouver(fichier) ?: return null
        return morceaux.find { it.id == local.id }
    }
}
