package fr.talraria.acemymusic.lecture

import android.os.SystemClock
import androidx.media3.common.MediaItem
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.AnalyseMorceau
import fr.talraria.acemymusic.coeur.AnalyseSon
import fr.talraria.acemymusic.coeur.AnalysesAFaire
import fr.talraria.acemymusic.coeur.CoherenceAffichage
import fr.talraria.acemymusic.coeur.Jaquette
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.MesTitresAimes
import fr.talraria.acemymusic.coeur.PassagesParles
import fr.talraria.acemymusic.coeur.SautsMaRadio
import fr.talraria.acemymusic.coeur.SourceJaquette
import fr.talraria.acemymusic.coeur.SuppressionFichiers
import fr.talraria.acemymusic.coeur.Titre
import fr.talraria.acemymusic.coeur.TitreJournal
import fr.talraria.acemymusic.donnees.DiffusionMaRadio
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * La lecture de « Ma Radio » : tient la file du lecteur à jour, note
 * chaque diffusion et met à jour l'état affiché du morceau en cours.
 *
 * Les morceaux à venir passent par [file].
 */
internal class LectureMaRadio(private val svc: LectureService) {

    val file: FileMaRadio by lazy { FileMaRadio(svc, svc.radios) }
    /**
     * Created on first use, which also creates file.
     */
    private val jaquetteManquante: JaquetteManquante by lazy { JaquetteManquante(svc, file) }
    private val tagsEnCours: TagsMorceauEnCours by lazy { TagsMorceauEnCours(svc) }
    private val rangementEnCours: RangementEnLecture by lazy { RangementEnLecture(svc) }

    private val coherence = CoherenceAffichage()

    /** La diffusion en cours : (morceau, début en s, début en ms monotones). */
    private var enCours: Triple<MediaItem, Long, Long>? = null

    /** Un ajout de morceaux à la file est-il en cours ? */
    @Volatile var enPreparation = false
        private set

    /** Le morceau a-t-il démarré ailleurs qu'au début, hors fondu ? */
    private var repris = false

    /** Combien de complétions à vide de suite : pour ne pas boucler si rien ne se trouve. */
    private var videsDAffilee = 0

    /** Lance les analyses à faire sur le morceau en cours et le suivant. */
    fun analyserSuivant() {
        val p = svc.player
        val ce = p.currentMediaItem
        val ensuite = p.currentMediaItemIndex + 1
        val suivant = if (ensuite < p.mediaItemCount) p.getMediaItemAt(ensuite) else null
        for (quoi in AnalysesAFaire.pour(ce, suivant, { file.analysee(it) })) {
            // Identity comparison: only the exact current item is excluded from replacement.
            if (quoi === ce) {
                // Le morceau en cours joue déjà : son résultat ne remplace rien dans la file.
                file.analyserSuivant(quoi) {}
            } else {
                file.analyserSuivant(quoi) { maj ->
                    svc.scope.launch {
                        val p = svc.player
                        // Only the upcoming items are searched, matched by mediaId.
                        for (i in p.currentMediaItemIndex + 1 until p.mediaItemCount) {
                            if (p.getMediaItemAt(i).mediaId == maj.mediaId) {
                                // Pas de remplacement pendant un fondu.
                                if (!svc.fondu.enCours) {
                                    // Une demande à la main garde sa marque après le remplacement.
                                    val était = p.getMediaItemAt(i)
                                    p.replaceMediaItem(i, if (était.demandeALaMain()) maj.marqueDemande() else maj)
                                }
                                // Stops at the first match. During a crossfade the update is
                                // dropped, not retried.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /** Les morceaux à ajouter à la file de la station. */
    suspend fun suivants(stationId: String, nouveau: Boolean, combien: Int = 1): List<MediaItem> =
        file.suivants(stationId, nouveau, combien)

    /** L'analyse du morceau. */
    fun analyseDe(item: MediaItem?): AnalyseMorceau? = file.analyseDe(item)

    /** L'analyse son du morceau, si elle est disponible. */
    fun analyseSonDe(item: MediaItem?): AnalyseSon.Resultat? = file.analyseSonDe(item)

    /** La fin rapide du morceau, si elle est connue. */
    fun finRapideDe(item: MediaItem?): Double? = file.finRapideDe(item)

    /** Les passages parlés du morceau, si la recherche a été faite. */
    fun passagesParlesDe(item: MediaItem?): PassagesParles.Resultat? =
        file.passagesParlesDe(item)

    /**
     * Ferme la diffusion en cours — par la fin naturelle, par un saut
     * utilisateur ([parUtilisateur]), ou par l'arrêt du lecteur ([arret] :
     * la diffusion n'est alors pas journalisée dans les enchaînements).
     */
    fun finirDiffusion(arret: Boolean = false, parUtilisateur: Boolean = false) {
        val en = enCours ?: return
        val item = en.first
        val demarreEn = en.second
        val depuisRealtime = en.third
        // Cleared before the lookup, so a second call closes nothing. If the item has no known
        // track, the broadcast still ends without being recorded.
        enCours = null
        val morceau = file.morceauDe(item) ?: return

        // Durée écoutée en secondes, au dixième.
        val ecouteS = Math.round((SystemClock.elapsedRealtime() - depuisRealtime) / 100.0) / 10.0
        val (artiste, titre) = file.identite(morceau)
        // An id that cannot be normalized falls back to the "maradio" station.
        val stationId = MaRadio.normaliser(item.mediaId) ?: "maradio"
        val issue = HistoriqueMaRadio.issue(!parUtilisateur && !arret, arret, ecouteS, repris)
        val indexe = svc.radios.locaux.fiche(morceau.id)
        val ecouteAu = System.currentTimeMillis() / 1000
        val diffusion = DiffusionMaRadio(
            id = morceau.id.toString(),
            artiste = artiste,
            titre = titre,
            album = morceau.album,
            fin = ecouteAu,
            debut = demarreEn,
            relatif = indexe?.dossier.orEmpty(),
            nom = indexe?.nom ?: morceau.nom,
            ecoute = ecouteS,
            passe = issue == "passe",
            entier = issue == "entier",
            // Le premier titre aimé de la station compte comme un choix manuel.
            origine = if (MesTitresAimes.premier(stationId) == morceau.id) "manuel"
                      else file.rotation(stationId)?.origine(morceau.id) ?: "manuel",
            issue = issue,
            cle = svc.radios.clesAudio.actuelle(indexe?.cleAudio).orEmpty(),
        )

        // History write runs in the background, and its failure is ignored.
        svc.scope.launch {
            runCatching { HistoriqueMaRadio.de(svc).noter(diffusion) }
        }

        // A stop by the player is not logged as a chain.
        if (!arret) {
            journaliser(item, morceau.id.toString(), artiste, titre, morceau.dureeMs,
                diffusion.cle, ecouteS, issue, parUtilisateur)
        }

        // Sent to ListenBrainz on Dispatchers.IO, and any failure is ignored.
        svc.scope.launch(Dispatchers.IO) {
            runCatching {
                svc.radios.listenBrainz.noter(
                    artiste,
                    titre,
                    morceau.album,
                    morceau.dureeMs,
                    demarreEn,
                    ecouteS,
                    issue == "entier",
                )
            }
        }
    }

    /** Note dans le journal l'enchaînement du morceau terminé vers celui qui joue maintenant. */
    private fun journaliser(
        item: MediaItem, id: String, artiste: String, titre: String,
        dureeMs: Long, cle: String, ecouteS: Double, issue: String, parUtilisateur: Boolean,
    ) {
        // The item now playing is the next one in the chain. If it has the same mediaId as the
        // finished one, the chain is logged with no next track.
        val avant = svc.player.currentMediaItem?.takeIf { it.mediaId != item.mediaId }
        val avantMorceau = avant?.let { file.morceauDe(it) }
        val (avantArtiste, avantTitre) = avantMorceau?.let { file.identite(it) } ?: ("" to "")
        JournalEnchainements.passage(
            item.mediaId,
            TitreJournal(id, artiste, titre, dureeMs, cle),
            avant?.mediaId,
            avantMorceau?.let {
                TitreJournal(it.id.toString(), avantArtiste, avantTitre, it.dureeMs,
                    svc.radios.clesAudio.actuelle(svc.radios.locaux.fiche(it.id)?.cleAudio).orEmpty())
            },
            ecouteS,
            issue,
            parUtilisateur,
            avant != null && avant.demandeALaMain(),
        )
    }

    /**
     * Change le morceau que la diffusion représente, sans la fermer :
     * les temps de début sont gardés.
     */
    fun remplacerEnCours(item: MediaItem) {
        // If no broadcast is open, enCours stays null.
        enCours = enCours?.let { Triple(item, it.second, it.third) }
        // Le titre affiché et la jaquette suivent le nouveau morceau.
        val morceau = file.morceauDe(item)
        // The shown title keeps its other fields. Only the file changes, and only for a known
        // track.
        EtatLecture.titre.value?.let { if (morceau != null) EtatLecture.titre.value = it.copy(fichier = morceau.id) }
        val station = MaRadio.normaliser(item.mediaId) ?: "maradio"
        // The cover is replaced only if it belongs to the same station.
        EtatLecture.jaquette.value?.takeIf { it.stationId == station }?.let {
            EtatLecture.jaquette.value = it.copy(jaquette = Jaquette(item.mediaMetadata.artworkUri?.toString(), SourceJaquette.ID3))
        }
    }

    /** Signale à la cohérence d'affichage que la transition vers ce morceau est traitée. */
    fun transitionTraitee(item: MediaItem) {
        coherence.transitionFaite(item.mediaId)
    }

    /** Refait la transition si l'affichage ne correspond plus au morceau joué. */
    fun resynchroniser() {
        val morceau = svc.player.currentMediaItem ?: return
        if (!MaRadio.estMaRadio(morceau.mediaId)) return
        val affiche = EtatLecture.titre.value?.fichier
        if (!coherence.aResynchroniser(affiche, MaRadio.morceauDe(morceau.mediaId), morceau.mediaId)) return
        transition(morceau)
    }

    /** Passage à un nouveau morceau : ferme la diffusion précédente et met l'état à jour. */
    fun transition(item: MediaItem) {
        val parUtilisateur = svc.fondu.lireParUtilisateur()
        finirDiffusion(parUtilisateur = parUtilisateur)
        TracesSuivant.etape("diffusion notée")
        enCours = Triple(item, System.currentTimeMillis() / 1000, android.os.SystemClock.elapsedRealtime())
        // A start more than REPRISE_MS (3 s) into the track counts as a resume, unless a crossfade
        // is running.
        repris = !svc.fondu.enCours && svc.player.currentPosition > REPRISE_MS

        // Inscrit le morceau lancé dans la rotation de sa station.
        MaRadio.morceauDe(item.mediaId)?.let { longValue ->
            val stationId = MaRadio.normaliser(item.mediaId) ?: "maradio"
            file.rotation(stationId)?.let { rotation ->
                svc.scope.launch(Dispatchers.Default) {
                    // Run on Dispatchers.Default, so calls on the same rotation are serialized on
                    // its lock.
                    synchronized(rotation) { rotation.lance(longValue) }
                }
            }
        }
        TracesSuivant.etape("radio arrêtée")

        EtatLecture.erreur.value = null
        val stationId = MaRadio.normaliser(item.mediaId) ?: "maradio"
        val nomStation = file.nom(stationId)
        val meta = item.mediaMetadata
        val lookup = file.morceauDe(item)
        val morceau = lookup?.let { file.identite(it) }

        val titre = if (lookup != null && morceau != null) {
            Titre(artiste = morceau.first, titre = morceau.second)
        } else {
            // Sans morceau connu : les métadonnées de l'item, sans le nom de la station comme artiste.
            Titre(
                artiste = meta.artist?.toString()?.takeIf { it != nomStation } ?: "",
                titre = meta.title?.toString().orEmpty(),
            )
        }
        val courant = TitreCourant(stationId, titre, System.currentTimeMillis() / 1000, lookup?.id)
        EtatLecture.titre.value = courant

        TracesSuivant.morceau(titre.titre)

        // The item's ID3 cover is shown first. The lookups below run after it.
        EtatLecture.jaquette.value = JaquetteCourante(stationId, titre.cle, Jaquette(meta.artworkUri?.toString(), SourceJaquette.ID3))
        lookup?.let { lue ->
            svc.radios.locaux.fiche(lue.id)?.let { svc.radios.pochettesFichiers.pour(it) }
        }

        lookup?.let {
            jaquetteManquante.surMorceau(it)
        }
        // Without a known track, the previous track's tag state is cleared.
        if (lookup == null) EtatLecture.suiviTags.value = null
        lookup?.let {
            tagsEnCours.surMorceau(it)
            rangementEnCours.surMorceau(it)
        }

        completer(stationId)
        svc.fondu.surMorceau()
        svc.fondu.appliquerGain()

    }

    /** Complète tout de suite la file de la station en cours. */
    fun completerMaintenant() {
        // Does nothing if no item is playing or its id is not a station.
        val stationId = MaRadio.normaliser(svc.player.currentMediaItem?.mediaId) ?: return
        completer(stationId)
    }

    /** Ajoute à la file les morceaux qui manquent à la station. */
    private fun completer(stationId: String) {
        // Number of items after the current one. For example, 10 items with current index 7 gives
        // 2.
        val reste = svc.player.mediaItemCount - svc.player.currentMediaItemIndex - 1
        val aCompleter = LectureChezMoi.aCompleter(stationId, reste, svc.suivantMaRadio.enAttente)
        // Even with nothing to add, the analyses are relaunched and completion is signalled.
        if (aCompleter == 0) {
            analyserSuivant()
            svc.suivantMaRadio.fileCompletee()
            return
        }
        // Only one fill runs at a time. A call made during a fill is dropped, and the follow-up at
        // the end of that fill recomputes what is still missing.
        if (enPreparation) return
        enPreparation = true
        svc.scope.launch {
            var ajoutes = 0
            try {
                val debut = android.os.SystemClock.elapsedRealtime()
                // Le choix se fait hors du thread principal ; la station est revérifiée
                // avant d'ajouter, au cas où elle aurait changé entre-temps.
                val choisis = runCatching { withContext(Dispatchers.Default) { suivants(stationId, nouveau = false, combien = aCompleter) } }
                choisis.getOrNull()?.let { morceaux ->
                    if (MaRadio.normaliser(svc.player.currentMediaItem?.mediaId) == stationId) {
                        ajoutes = morceaux.size
                        svc.player.addMediaItems(morceaux)
                    }
                }
            } finally {
                enPreparation = false
                svc.suivant.maj()
            }
            analyserSuivant()
            svc.suivantMaRadio.fileCompletee()
            reessayerSiVide(stationId, ajoutes)
            // Encore trop court pour la même station : on continue ; la station a
            // changé pendant l'ajout : on complète la nouvelle.
            val reste = svc.player.mediaItemCount - svc.player.currentMediaItemIndex - 1
            val actuelle = MaRadio.normaliser(svc.player.currentMediaItem?.mediaId)
            // Looping again needs at least one track added, so a station that finds nothing cannot
            // recurse forever.
            if (ajoutes > 0 && SautsMaRadio.aAjouter(reste, svc.suivantMaRadio.enAttente) > 0 && actuelle == stationId) {
                completer(stationId)
            } else if (actuelle != null && actuelle != stationId && MaRadio.estMaRadio(actuelle)) {
                completer(actuelle)
            }
        }
    }

    /**
     * Si rien n'a été ajouté et que la file est vide, retente la
     * complétion plus tard, un nombre limité de fois d'affilée.
     */
    private fun reessayerSiVide(stationId: String, ajoutes: Int) {
        val p = svc.player
        // Empty means nothing was added and no item is left after the current one.
        val vide = ajoutes <= 0 && p.mediaItemCount - p.currentMediaItemIndex - 1 <= 0
        if (!vide) {
            videsDAffilee = 0
            return
        }
        // Pas de nouvel essai pour la lecture chez moi.
        if (LectureChezMoi.est(stationId)) return
        // The counter is incremented before the comparison. With ESSAIS_VIDES_MAX = 6 this allows
        // six retries 5 s apart, about 30 s, before giving up. Any non-empty result resets the
        // counter.
        if (++videsDAffilee > ESSAIS_VIDES_MAX) return
        svc.scope.launch {
            kotlinx.coroutines.delay(DELAI_ESSAI_VIDE_MS)
            // After the delay, the fill runs only if the station is still the current one.
            if (MaRadio.normaliser(svc.player.currentMediaItem?.mediaId) == stationId) completer(stationId)
        }
    }

    /**
     * Les filtres ont changé : retire de la file les morceaux à venir
     * désormais exclus, puis la complète.
     */
    fun filtresChanges() {
        val p = svc.player
        val nu = p.currentMediaItem ?: return
        // Nothing is changed during a crossfade.
        if (!estMaRadioHorsFondu(nu)) return
        val stationId = MaRadio.normaliser(nu.mediaId) ?: return
        if (LectureChezMoi.est(stationId)) return
        file.reexaminer(stationId)
        // De la fin vers le morceau en cours : un retrait ne décale pas les index restant à voir.
        for (i in p.mediaItemCount - 1 downTo p.currentMediaItemIndex + 1) {
            val m = file.morceauDe(p.getMediaItemAt(i))
            val demande = p.getMediaItemAt(i).demandeALaMain()
            // Manual requests are always kept. An unknown track is removed like an excluded one.
            if (!demande && (m == null || file.exclu(stationId, m))) p.removeMediaItem(i)
        }
        completer(stationId)
    }

    private fun estMaRadioHorsFondu(item: MediaItem): Boolean =
        MaRadio.estMaRadio(item.mediaId) && !svc.fondu.enCours

    /** Retire de la file les morceaux dont les fichiers ont été supprimés. */
    fun fichiersSupprimes(ids: Set<Long>) {
        if (ids.isEmpty()) return
        svc.scope.launch {
            // Attend la fin d'un fondu en cours, au plus 20 fois 500 ms.
            var essais = 0
            // At most 20 × 500 ms = 10 s. After that it carries on even if the crossfade is still
            // running.
            while (svc.fondu.enCours && essais++ < 20) kotlinx.coroutines.delay(500)
            val p = svc.player
            val nu = p.currentMediaItem ?: return@launch
            if (!MaRadio.estMaRadio(nu.mediaId)) return@launch
            val stationId = MaRadio.normaliser(nu.mediaId) ?: return@launch
            val retrait = SuppressionFichiers.retraitFile((0 until p.mediaItemCount)
                .map { i -> MaRadio.morceauDe(p.getMediaItemAt(i).mediaId) },
                p.currentMediaItemIndex, ids)
            // Each removal shifts the following items down by one, so the order of aRetirer
            // matters.
            for (i in retrait.aRetirer) p.removeMediaItem(i)
            val chezMoi = LectureChezMoi.est(stationId)
            // Playing from home with the current track removed and nothing after it: playback
            // pauses instead of skipping.
            if (retrait.courant && chezMoi && !p.hasNextMediaItem()) {
                // Le morceau en cours est supprimé et il ne reste rien à jouer.
                p.pause()
            } else if (retrait.courant) {
                svc.suivantMaRadio.appui("fichier supprimé")
            } else if (!chezMoi) {
                completer(stationId)
            }
        }
    }

    private companion object {
        const val DELAI_ESSAI_VIDE_MS = 5000L
        const val ESSAIS_VIDES_MAX = 6
        /**
         * Position threshold in ms above which a start counts as a resume.
         */
        const val REPRISE_MS = 3000L
    }
}
