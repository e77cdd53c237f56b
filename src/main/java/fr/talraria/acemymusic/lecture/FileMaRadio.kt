package fr.talraria.acemymusic.lecture

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.work.WorkManager
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.AnalyseMorceau
import fr.talraria.acemymusic.coeur.AnalyseSon
import fr.talraria.acemymusic.coeur.ChoixPochette
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.CoupeElement
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.FileParesseuse
import fr.talraria.acemymusic.coeur.FileRotation
import fr.talraria.acemymusic.coeur.IdentiteFichier
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.ListesAuto
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.MaRadioDe
import fr.talraria.acemymusic.coeur.MaRadioProche
import fr.talraria.acemymusic.coeur.MaRadioSelection
import fr.talraria.acemymusic.coeur.MemoireRotation
import fr.talraria.acemymusic.coeur.MesTitresAimes
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.PassagesParles
import fr.talraria.acemymusic.coeur.ReglagesEnchainement
import fr.talraria.acemymusic.coeur.RelectureSiVide
import fr.talraria.acemymusic.coeur.TitreDiffuse
import fr.talraria.acemymusic.coeur.humeur.ExclusionsHumeur
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.OrdreHumeur
import fr.talraria.acemymusic.donnees.AnalysesSonWorker
import fr.talraria.acemymusic.donnees.FichierAAnalyser
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import fr.talraria.acemymusic.donnees.MesuresCle
import fr.talraria.acemymusic.donnees.PassageAnalysesSon
import fr.talraria.acemymusic.donnees.PochettesAffichees
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * La file « Ma radio » : elle donne au player les suivants de chaque station
 * (mes mix, humeurs, listes automatiques, titres aimés, sélections, playlists
 * proches) et prépare leurs MediaItem (métadonnées, jaquette, coupe des blancs).
 */
class FileMaRadio(
    internal val contexte: Context,
    internal val radios: RadiosApp,
) {
    // Une file par station.
    private val files = ConcurrentHashMap<String, FileParesseuse>()
    /**
     * With SupervisorJob, one failed launch does not cancel the others in this scope.
     */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Un seul fil, de faible priorité, pour les analyses.
    private val filAnalyse = Executors.newSingleThreadExecutor { r ->
        Thread(r, "analyse-suivant").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }.asCoroutineDispatcher()

    /** Les titres diffusés attendus, par station. */
    private val attendus = ConcurrentHashMap<String, Deferred<List<TitreDiffuse>>>()

    /** Les files des humeurs. */
    internal val filesHumeur by lazy { FileHumeur(radios) { identite(it) } }

    /** Les ids retenus par l'humeur, par station. */
    private val retenusHumeur = ConcurrentHashMap<String, Set<Long>>()

    /** Les profils sonores des morceaux, pour « Ambiance ». */
    private val profils by lazy { ProfilSonMorceau(radios) }

    /** Les rotations, une par station. */
    private val rotations = ConcurrentHashMap<String, FileRotation>()
    /** Les playlists « Ma playlist proche ». */
    private val playlistProche by lazy { FilePlaylistProche(radios) }

    /** La clé stable de chaque morceau vu, calculée une seule fois. */
    private val cles = ConcurrentHashMap<Long, String>()
    /** Les noms des listes automatiques, par code. */
    internal val nomsListes = ConcurrentHashMap<String, String>()
    /** Les files des listes automatiques : ce qui n'a pas encore été joué. */
    private val filesListes = ConcurrentHashMap<String, ArrayDeque<Morceau>>()

    /** Les clés audio déjà passées à l'analyseur sonore : on ne les réessaie pas. */
    private val essaisSon = Collections.synchronizedSet(HashSet<String>())

    // Les clés exclues, gardées tant que les exclusions et l'humeur ne changent pas.
    @Volatile
    private var exclusVus: Triple<ExclusionsHumeur, String?, Set<String>>? = null

    init {
        // L'ancien passage de fond « analyse-ma-radio » est annulé.
        runCatching {
            // `getInstance` throws when WorkManager is not initialised, so it is wrapped.
            WorkManager.getInstance(contexte).cancelUniqueWork("analyse-ma-radio")
        }
    }

    /** Le nom d'une station, quel que soit son genre. */
    fun nom(stationId: String): String {
        // The order matters: each kind of station is tested before falling back to the "mon mix"
        // config.
        if (LectureChezMoi.est(stationId)) return "Ma musique"
        playlistProche.nom(stationId)?.let { return it }
        if (MaRadioSelection.est(stationId)) return "Mon mix de cette sélection"
        if (MesTitresAimes.estAimes(stationId)) MesTitresAimes.nom(stationId)?.let { return it }
        ListesAuto.code(stationId)?.let { code ->
            (nomsListes[code] ?: ListesAuto.nom(code))?.let { return it }
        }
        val id = MaRadio.normaliser(stationId) ?: stationId
        return (radios.maRadios.config(id))?.nom ?: "Mon mix"
    }

    suspend fun suivants(stationId: String, nouveau: Boolean, combien: Int = 1): List<MediaItem> {
        // Une station qui ne suit pas l'humeur n'en garde pas l'affichage.
        if (!suitLesHumeurs(stationId)) EtatLecture.humeur.value = null
        // Les titres aimés.
        if (MesTitresAimes.estAimes(stationId)) {
            // These stations are assumed to normalise to a non-null key, and `!!` throws
            // otherwise.
            return suivantsAimes(MaRadio.normaliser(stationId)!!, nouveau, combien)
        }
        if (LectureChezMoi.est(stationId)) return chezMoi.suivants(stationId, nouveau, combien)
        // Chaque liste automatique a sa file propre.
        if (ListesAuto.estListe(stationId)) {
            return suivantsListe(MaRadio.normaliser(stationId)!!, nouveau, combien)
        }
        // Une playlist proche : jouée en rotation, limitée à ses morceaux.
        if (MaRadioProche.est(stationId)) {
            return playlistProche.suivants(stationId) { cfg, cle, retenus ->
                suivantsRotation(cfg, cle, nouveau, combien,
                    garderCycle = false, ambiance = true) { it.id in retenus }
            }
        }
        // Un mix limité aux pistes sélectionnées.
        if (MaRadioSelection.est(stationId)) {
            val fichiers = MaRadioSelection.fichiers(stationId)
            val cle = MaRadio.normaliser(stationId)!!
            return suivantsRotation(
                ConfigMaRadio(
                    id = cle,
                    nom = "Mon mix de cette sélection",
                    aimes = true
                ),
                cle = cle,
                nouveau = nouveau,
                combien = combien,
                garderCycle = false,
                ambiance = true
            ) { it.id in fichiers }
        }
        val cfg = radios.maRadios.config(MaRadio.normaliser(stationId) ?: stationId)
            ?: radios.maRadios.liste.value.first()
        // Les radios préréglées ne suivent pas les humeurs.
        if (!MaRadioDe.estPreregle(cfg.id)) {
            radios.humeurs.courante()?.let { return suivantsHumeur(cfg, it, nouveau, combien) }
        }
        EtatLecture.humeur.value = null
        return suivantsRotation(cfg, cfg.stationId, nouveau, combien)
    }

    /** Les suivants d'une radio « mon mix » qui suit une humeur. */
    private suspend fun suivantsHumeur(
        cfg: ConfigMaRadio, h: Humeur, nouveau: Boolean, combien: Int,
    ): List<MediaItem> {
        radios.locaux.pret()
        val cle = cfg.stationId
        val morceaux = radios.musique.morceaux.value
        val exclus = { m: Morceau -> exclu(cle, m) }

        return if (h.ordre == OrdreHumeur.ALEATOIRE_PONDERE) {
            // Ordre aléatoire pondéré : les retenus de l'humeur passent par la rotation.
            if (nouveau || EtatLecture.humeur.value?.humeur != h) {
                val retenus = withContext(Dispatchers.Default) { filesHumeur.retenir(h, morceaux, exclus) }
                filesHumeur.publier(h, retenus)
                retenusHumeur[cle] = retenus.titres.mapTo(HashSet()) { it.id }
            }
            // With no picks stored, the set is empty and nothing passes the filter, which ends on
            // the "no track" error.
            val permis = retenusHumeur[cle] ?: emptySet<Long>()
            // The liked titles are forced on, ambience is turned off, and only the mood's picks
            // are allowed through the filter.
            suivantsRotation(
                cfg.copy(aimes = true),
                cle, nouveau || rotations[cle] == null, combien,
                ambiance = false,
            ) { it.id in permis }
        } else {
            // Les autres ordres : la file de l'humeur donne les suivants.
            val nom = nom(cle)
            val liste = withContext(Dispatchers.Default) {
                filesHumeur.suivants(cle, h, nouveau, combien, morceaux, exclus)
            }
            // The error text is set before throwing so the player can show why nothing plays.
            if (liste.isEmpty()) {
                EtatLecture.erreur.value = "Aucun titre pour « ${h.nom} » : choisissez une autre humeur."
                throw IOException("aucun morceau")
            }
            withContext(Dispatchers.IO) {
                liste.map { morceauVersItem(it, cle, nom) }
            }
        }
    }

    /** Les stations pour qui l'humeur du moment s'applique : ni les préréglées,
     *  ni les stations particulières. */
    private fun suitLesHumeurs(stationId: String): Boolean = when {
        MesTitresAimes.estAimes(stationId) -> false
        LectureChezMoi.est(stationId) -> false
        ListesAuto.estListe(stationId) -> false
        MaRadioProche.est(stationId) -> false
        MaRadioSelection.est(stationId) -> false
        else -> {
            val id = MaRadio.normaliser(stationId)
            val cfg = radios.maRadios.config(id ?: stationId)
            // Without a config, the id "1" is tested instead.
            !MaRadioDe.estPreregle(cfg?.id ?: "1")
        }
    }

    /** La rotation d'une station, si elle existe. */
    fun rotation(stationId: String): FileRotation? =
        MaRadio.normaliser(stationId)?.let { rotations[it] }

    /** Les suivants d'une station jouée en rotation. */
    private suspend fun suivantsRotation(
        cfg: ConfigMaRadio, cle: String, nouveau: Boolean, combien: Int,
        garderCycle: Boolean = true, ambiance: Boolean = true,
        dans: (Morceau) -> Boolean = { true },
    ): List<MediaItem> {
        val nom = if (garderCycle) nom(cle) else cfg.nom
        if (nouveau || rotations[cle] == null) {
            if (!garderCycle) {
                // Les rotations des autres sélections et playlists proches sont oubliées.
                rotations.keys.removeAll { it != cle && (MaRadioSelection.est(it) || MaRadioProche.est(it)) }
            }
            radios.locaux.pret()
            val index = { radios.locaux.index.value.ifEmpty {
                IndexLocal.construire(radios.musique.morceaux.value)
            } }
            val memoire = MemoireRotation.depuisHistorique(
                HistoriqueMaRadio.de(contexte).pourRotation(),
                System.currentTimeMillis() / 1000.0,
            )
            // Les candidats ne sont refiltrés que si la bibliothèque a changé.
            var cacheCandidats: Pair<List<Morceau>, List<Morceau>>? = null
            // The filtered list is kept against the library list it came from, compared by
            // identity. Only a new list instance from `morceaux` causes a new filter.
            val candidats = {
                val tous = radios.musique.morceaux.value
                cacheCandidats?.takeIf { it.first === tous }?.second
                    ?: tous.filter(dans).also { cacheCandidats = tous to it }
            }
            val rotation = FileRotation(
                bibliotheque = candidats,
                index = index,
                completer = cfg.completer,
                exclu = { m -> exclu(cle, m) },
                memoire = memoire,
                // Le cycle sauvé de cette station, s'il est gardé.
                cycle = if (garderCycle) CycleMaRadio.lire(contexte, cle) else emptyList(),
                // Un cycle remis à zéro efface celui qui était sauvé.
                nouveauCycle = {
                    if (garderCycle) CycleMaRadio.sauver(contexte, cle, emptyList())
                },
                cible = {
                    if (ambiance)
                        profils.cible(radios.maRadios.config(cle)?.humeur ?: cfg.humeur) else null
                },
                profil = { profils.de(it) },
            )
            // Liked titles are added as keys built the same way as `cleDe`, from artist and title.
            if (cfg.aimes) rotation.ajouterAimes(
                radios.aimes.liste.value.map { Normalisation.cleAime(it.artiste, it.titre) }
            )
            rotations[cle] = rotation
            // Any pending wait for this station is dropped with the old rotation, so it never
            // feeds the new one.
            attendus.remove(cle)
        }
        val rotation = rotations.getValue(cle)
        // Sans titres aimés ni complément, les titres diffusés sont la seule source.
        val besoinConnus = !cfg.aimes && !cfg.completer
        // Les titres diffusés attendus : attendus jusqu'au bout s'ils sont la seule
        // source, sinon pas plus de ATTENTE_DIFFUSES_MS.
        attendus[cle]?.takeIf { synchronized(rotation) { rotation.sansSource } }?.let { attente ->
            val connus = if (besoinConnus) attente.await()
            else withTimeoutOrNull(ATTENTE_DIFFUSES_MS) { attente.await() }
            connus?.let { titres -> synchronized(rotation) {
                // Checked again under the lock because another call may have fed the rotation
                // during the wait, and the played titles must only be added once.
                if (rotation.sansSource) rotation.ajouterDiffuses(FileParesseuse.cles(emptyList(), titres))
            } }
        }
        // A new start always draws two titles, whatever `combien` asks, so the next one is ready.
        // `distinctBy` can then return fewer than were drawn, down to one, and `suivant()`
        // returning null simply shortens the list.
        val morceaux = synchronized(rotation) {
            (1..(if (nouveau) 2 else combien)).mapNotNull { rotation.suivant() }
        }.distinctBy { it.id }
        // Le cycle est sauvé après le tirage.
        if (garderCycle) CycleMaRadio.sauver(contexte, cle,
            synchronized(rotation) { rotation.rotation.cycle.toList() })
        if (morceaux.isEmpty()) {
            EtatLecture.erreur.value = if (!radios.musique.autorise())
                "Mon mix : autorisez l'accès à la musique depuis l'application."
            else if (besoinConnus && cfg.diffuses)
                "Aucun titre entendu sur ces stations (${cfg.periode.libelle}) " +
                    "n'est sur le téléphone : voir les sources de $nom dans Mon mix."
            else "Aucun morceau à jouer dans $nom."
            throw IOException("aucun morceau")
        }
        return withContext(Dispatchers.IO) {
            morceaux.map { morceauVersItem(it, cle, nom) }
        }
    }

    /** Les clés exclues, recalculées quand les exclusions ou l'humeur changent. */
    private fun clesExclues(humeurId: String?): Set<String> {
        val exclusions = radios.humeurs.exclusions.value
        // The cache holds while the exclusions object is the same instance and the mood id is
        // equal. Any new exclusions object causes the keys to be computed again.
        exclusVus?.let { (objet, id, cle) ->
            if (objet === exclusions && id == humeurId) return cle
        }
        val cles = radios.humeurs.cles(humeurId)
        exclusVus = Triple(exclusions, humeurId, cles)
        return cles
    }

    /** L'humeur qui s'applique à cette station — null si aucune. */
    private fun humeurDe(stationId: String): String? {
        val id = MaRadio.normaliser(stationId) ?: return null
        if (radios.maRadios.config(id) == null) return null   // pas une radio « mon mix »
        return radios.humeurs.courante()?.id
    }

    /** Ce morceau est-il écarté pour cette station ? Les exclusions de « Ma radio »
     *  d'abord, puis celles de l'humeur — que les listes automatiques ignorent. */
    fun exclu(stationId: String, m: Morceau): Boolean =
        m.id in ExclusionsMaRadio.ids(radios) ||
            (!ListesAuto.estListe(stationId) && cleDe(m) in clesExclues(humeurDe(stationId)))

    /** La clé stable d'un morceau, calculée une fois par morceau. */
    private fun cleDe(m: Morceau): String =
        cles.getOrPut(m.id) { identite(m).let { (a, t) -> Normalisation.cleAime(a, t) } }

    /** Réapplique les exclusions à la rotation et à la file de liste de cette station. */
    fun reexaminer(stationId: String) {
        val id = MaRadio.normaliser(stationId) ?: return
        rotations[id]?.let { rotation -> synchronized(rotation) { rotation.reexaminer() } }
        filesListes[id]?.let { file -> synchronized(file) {
            // Filtered under the same lock the draw uses.
            file.removeAll { exclu(id, it) }
        } }
    }

    /** Les listes automatiques : une provision mélangée, vidée au fil des suivants. */
    private suspend fun suivantsListe(cle: String, nouveau: Boolean, combien: Int): List<MediaItem> {
        val code = ListesAuto.code(cle)!!
        if (nouveau || filesListes[cle] == null) {
            radios.locaux.pret()
            // The re-read only happens on a new start, to resolve an empty result.
            val resultat = RelectureSiVide.resoudre(
                { morceauxListe(radios, code, this) },
                // Relecture, seulement pour un nouveau départ.
                { if (nouveau) radios.locaux.relire() },
            )
            // Shuffled once per start and consumed from the head, so no title repeats until the
            // list is rebuilt.
            filesListes[cle] = ArrayDeque(resultat.shuffled())
        }
        val file = filesListes.getValue(cle)
        val morceaux = synchronized(file) {
            (1..(if (nouveau) 2 else combien)).mapNotNull { file.removeFirstOrNull() }
        }
        if (morceaux.isEmpty()) {
            // The message is set only on a new start. Running out later just throws.
            if (nouveau) EtatLecture.erreur.value = "Cette liste est vide."
            throw IOException("aucun morceau")
        }
        val nom = nom(cle)
        return withContext(Dispatchers.IO) {
            morceaux.map { morceauVersItem(it, cle, nom) }
        }
    }

    /** Les titres aimés, servis par une file paresseuse. */
    private suspend fun suivantsAimes(cle: String, nouveau: Boolean, combien: Int): List<MediaItem> {
        val nom = MesTitresAimes.nom(cle)
        if (nouveau || files[cle] == null) {
            radios.locaux.pret()
            files[cle] = FileParesseuse(
                bibliotheque = { radios.musique.morceaux.value },
                index = { radios.locaux.index.value },
                completer = false,
                exclu = { m -> exclu(cle, m) },
            ).apply {
                ajouter(FileParesseuse.cles(radios.aimes.liste.value, emptyList()))
                // Un titre choisi s'entend d'abord.
                MesTitresAimes.premier(cle)?.let { commencerPar(it) }
            }
        }
        val file = files.getValue(cle)
        val morceaux = synchronized(file) {
            (1..(if (nouveau) 2 else combien)).mapNotNull { file.suivant() }
        }.distinctBy { it.id }
        if (morceaux.isEmpty()) {
            EtatLecture.erreur.value = "Aucun titre aimé n'est sur le téléphone : voir « Dossiers suivis » (Fichiers à identifier)."
            throw IOException("aucun morceau")
        }
        return withContext(Dispatchers.IO) { morceaux.map { morceauVersItem(it, cle, nom) } }
    }

    /** Lance, sur le fil d'analyse, l'analyse du morceau d'un MediaItem s'il en
     *  reste à faire ; `fait` reçoit alors l'item avec sa coupe. */
    fun analyserSuivant(item: MediaItem, fait: (MediaItem) -> Unit) {
        val id = MaRadio.morceauDe(item.mediaId) ?: return
        val m = radios.musique.morceaux.value.firstOrNull { it.id == id } ?: return
        val f = sonAFaire(m)
        // Nothing is launched when the analysis exists and there is no sound left to measure.
        if (radios.analyses.de(m) != null && f == null) return   // rien à faire
        portee.launch(filAnalyse) { analyserEtCouper(item, m, f, fait) }
    }

    /** Analyse + fenêtre de coupe pour un MediaItem de « Ma radio ».
     *  `fait` reçoit le MediaItem final (clip posé si besoin). */
    internal suspend fun analyserEtCouper(
        item: MediaItem, m: Morceau, sonAFaire: FichierAAnalyser?, fait: (MediaItem) -> Unit,
    ) {
        SystemClock.elapsedRealtime()
        // L'analyse du morceau, si elle manque ; un échec laisse une analyse vide.
        if (radios.analyses.de(m) == null) {
            // An error or a null result falls back to an analysis that carries only size and
            // modification time, and that is what gets noted.
            val chiffre = runCatching {
                val uri = radios.musique.uri(m.id)
                val fiche = radios.locaux.fiche(m.id)
                analyser(uri, m, fiche?.bpm)
            }.getOrNull() ?: AnalyseMorceau(taille = m.taille, modifie = m.modifie)
            radios.analyses.noter(m, chiffre)
        }

        // Puis le son, s'il reste à mesurer.
        analyserSon(sonAFaire)

        // On recopie le MediaItem pour y ajouter la fenêtre (start/end).
        val final = item.buildUpon().setClippingConfiguration(blancsCoupes(m)).build()
        fait(final)
    }

    private fun analyser(uri: Uri, m: Morceau, bpm: Double?): AnalyseMorceau? =
        radios.analyses.analyser(uri, m, bpm)

    /** Le fichier à passer à l'analyseur sonore, s'il n'a pas encore de son mesuré. */
    private fun sonAFaire(m: Morceau): FichierAAnalyser? {
        if (!radios.reglages.enchainement.value.mode.analyseLeSon) return null
        val fiche = radios.locaux.fiche(m.id) ?: return null
        val cleAudio = fiche.cleAudio ?: return null   // sans clé audio, rien à mesurer
        // A track with no positive duration, or with sound already stored, is skipped.
        if (fiche.dureeMs <= 0 || radios.local.analysesSon.de(cleAudio) != null) return null
        if (cleAudio in essaisSon) return null        // un essai ne se refait pas
        return FichierAAnalyser(
            cleAudio, fiche.uri, fiche.dureeMs, fiche.bpm, fiche.bpmConfiance,
            fiche.volumeLufs?.takeUnless { it.isNaN() }, fiche.crete,
        )
    }

    /** Le son d'un fichier, mesuré une seule fois ; un échec est ignoré. */
    private suspend fun analyserSon(f: FichierAAnalyser?) {
        // `add` returns false for a key already tried, so each audio key is measured at most once,
        // even when the first try failed.
        if (f == null || !essaisSon.add(f.cle)) return
        SystemClock.elapsedRealtime()
        val passage = PassageAnalysesSon(
            radios.local.analysesSon,
            decoder = { x -> AnalysesSonWorker.decoder(radios, x) },
            rechercher = null,
        )
        // A failure is swallowed. The key stays in `essaisSon`, so it is not tried again.
        runCatching { passage.analyser(listOf(f)) }
    }

    /** Vrai si le morceau de l'item n'a plus rien à analyser. */
    fun analysee(item: MediaItem): Boolean {
        // An item that is not a library track reports as analysed, so nothing is launched for it.
        val m = morceauDe(item) ?: return true   // pas un morceau de la bibliothèque
        return radios.analyses.de(m) != null && sonAFaire(m) == null
    }

    /** Le morceau de la bibliothèque derrière un MediaItem de « Ma radio ». */
    fun morceauDe(item: MediaItem?): Morceau? {
        val id = item?.mediaId?.let(MaRadio::morceauDe) ?: return null
        return radios.musique.morceaux.value.firstOrNull { it.id == id }
    }

    /** Le son mesuré d'un morceau, ajusté de ses passages parlés. Null pour un
     *  morceau long ou pas encore mesuré. */
    fun analyseSon(m: Morceau): AnalyseSon.Resultat? {
        if (estLong(m)) return null
        val enBase = radios.local.analysesSon.de(radios.locaux.fiche(m.id)?.cleAudio) ?: return null
        val passages = passagesParles(m)
        return PassagesParles.ajuster(
            enBase, passages, m.dureeMs.takeIf { it > 0L }?.let { it / 1000.0 })
    }

    /** Les passages parlés d'un morceau — null si le réglage est coupé, pour un
     *  morceau long ou si rien n'est connu. */
    fun passagesParles(m: Morceau): PassagesParles.Resultat? {
        if (!radios.reglages.enchainement.value.passagesParles) return null
        if (estLong(m)) return null
        return radios.local.passagesParles.de(radios.locaux.fiche(m.id)?.cleAudio)
    }

    /** Les passages parlés du morceau d'un MediaItem. */
    fun passagesParlesDe(item: MediaItem?): PassagesParles.Resultat? =
        morceauDe(item)?.let(::passagesParles)

    // Les fins rapides connues (NaN : demandée, rien trouvé) et les morceaux déjà demandés.
    internal val finsRapides = ConcurrentHashMap<Long, Double>()
    private val finsDemandees = Collections.synchronizedSet(HashSet<Long>())

    /** La fin rapide du morceau d'un MediaItem, si elle est connue. La première
     *  demande lance sa mesure sur le fil d'analyse, une seule fois par morceau. */
    fun finRapideDe(item: MediaItem?): Double? {
        val m = morceauDe(item) ?: return null
        // NaN means the measure ran and found nothing. It is returned as null, the same as "not
        // known yet".
        val vue = finsRapides[m.id]
        if (vue != null) return vue.takeUnless { it.isNaN() }
        // `add` succeeds only once per id, so the measure is launched at most once. A track with
        // no positive duration is never measured and always returns null.
        if (m.dureeMs > 0 && finsDemandees.add(m.id))
            portee.launch(filAnalyse) {
                // An error or a null result is stored as NaN, so the track is not asked about
                // again.
                finRapideDe(this@FileMaRadio, m)
            }
        return null
    }

    /** Le son mesuré du morceau d'un MediaItem. */
    fun analyseSonDe(item: MediaItem?): AnalyseSon.Resultat? =
        morceauDe(item)?.let(::analyseSon)

    /** L'analyse du morceau d'un MediaItem : le BPM mesuré (ou celui de la fiche)
     *  remplace celui de l'analyse ; le premier temps n'est gardé que si les deux
     *  tempos s'accordent à 1 % près. */
    fun analyseDe(item: MediaItem?): AnalyseMorceau? {
        val id = item?.mediaId?.let(MaRadio::morceauDe) ?: return null
        val m = radios.musique.morceaux.value.firstOrNull { it.id == id } ?: return null
        val fiche = radios.locaux.fiche(id)
        val mesure = MesuresCle.tempo(radios.local.analysesSon.enMemoire(fiche?.cleAudio))?.bpm
        // The measured tempo wins over the one in the index entry.
        val h = mesure ?: (fiche?.bpm)
        var analyse = radios.analyses.de(m)
        if (h != null) {
            analyse = if (analyse != null) {
                val note = analyse.premierTemps
                val bpmAnalyse = analyse.bpm
                // Example: an analysis at 121 BPM against 120 gives 121/120 − 1 ≈ 0.0083, under
                // 0.01, so the first beat is kept. At 122 the gap is about 0.0167 and it is
                // dropped. A half tempo (60 against 120) is dropped too.
                val memeTempo = bpmAnalyse != null && abs((bpmAnalyse / h) - 1) < 0.01
                analyse.copy(bpm = h, premierTemps = if (memeTempo) note else null)
            } else AnalyseMorceau(taille = m.taille, modifie = m.modifie, bpm = h)
        }
        return analyse
    }

    /** La jaquette d'un morceau : la plus précise connue, sinon celle de la radio
     *  (ressource de l'appli). */
    fun jaquetteMorceau(m: Morceau): Uri =
        jaquetteConnue(m)
            ?: "android.resource://${contexte.packageName}/${R.drawable.ma_radio_jaquette}".toUri()

    /** La jaquette la plus précise que l'on connaisse, sans substitut :
     *  celle choisie parmi les pochettes affichées, puis celles des tags connus
     *  (hors exclues), la vignette YouTube, enfin celle des titres libres de droits.
     *  [fichier] : la pochette du fichier, si l'appelant l'a déjà. */
    fun jaquetteConnue(
        m: Morceau,
        fichier: String? = pochetteDuFichier(m),
    ): Uri? {
        val (artiste, titre) = identite(m)
        val choix = ChoixPochette.choisir(
            PochettesAffichees.fichier(radios, m.id, artiste, titre, fichier?.takeIf { !radios.pochettes.exclue(artiste, titre, it) }))
        choix.url?.let { return it.toUri() }
        // The first known-tag cover that is not excluded for this artist and title.
        radios.tagsConnus.de(m.id)?.pochettes?.firstOrNull { !radios.pochettes.exclue(artiste, titre, it) }
            ?.let { return it.toUri() }
        radios.pochettesYouTube.vignette(artiste, titre)?.takeIf { !radios.pochettes.exclue(artiste, titre, it) }?.let { return it.toUri() }
        radios.libresDeDroits.jaquette(m.id, artiste, titre)?.let { return it.toUri() }
        return null
    }

    /** La pochette venue du fichier : la HD connue, celle de la fiche indexée,
     *  celle de l'album si elle se lit, sinon celle intégrée au fichier. */
    private fun pochetteDuFichier(m: Morceau): String? {
        radios.pochettesHd.pour(m.id)?.let { return it }
        // Un fichier indexé : sa pochette, ou rien.
        radios.locaux.fiche(m.id)?.let { return radios.pochettesFichiers.pour(it, false) }
        val uri = radios.musique.jaquette(m.albumId)?.toUri()
            // La jaquette de l'album n'est gardée que si elle s'ouvre.
            ?.takeIf { u ->
                runCatching { contexte.contentResolver.openInputStream(u)?.use { true } ?: false }
                    .getOrDefault(false)
            }
            ?: return integree(m)?.toString()
        return uri.toString()
    }

    /** L'artiste et le titre d'un morceau, tags connus compris. */
    fun identite(m: Morceau): Pair<String, String> {
        val id = IdentiteFichier.de(avecTagsConnus(actuel(m)))
        return id.artiste to id.titre
    }

    /** Le morceau tel que le décrit aujourd'hui sa fiche indexée, s'il en a une. */
    fun actuel(m: Morceau): Morceau =
        radios.locaux.fiche(m.id)?.biblio()?.morceau() ?: m

    /** Le morceau actuel, habillé de ses tags identifiés (artiste, titre, album, année). */
    fun avecTagsConnus(m: Morceau): Morceau {
        val m = actuel(m)
        val connus = radios.tagsConnus.de(m.id) ?: return m
        return m.copy(
            artiste = connus.artiste ?: m.artiste,
            titre = connus.titre ?: m.titre,
            album = connus.album ?: m.album,
            annee = connus.annee ?: m.annee,
        )
    }

    /** La jaquette intégrée au fichier d'un dossier suivi, copiée une fois dans
     *  les fichiers de l'appli et servie par son fournisseur de contenu. */
    private fun integree(m: Morceau): Uri? {
        if (!DossiersSuivis.estSuivi(m.id)) return null
        val dossier = File(contexte.filesDir, "pochettes").apply { mkdirs() }
        // The negated id as 16 hex digits. For example, id −255 gives "00000000000000ff", and id 1
        // gives "ffffffffffffffff".
        val cle = "%016x".format(-m.id)
        val nom = "integree-$cle"
        val fichier = File(dossier, "$nom.jpg")
        // Extracted only when the file is missing, so the cover is written once per track.
        if (!fichier.isFile) {
            val octets = radios.musique.dossiers.pochetteIntegree(m.id) ?: return null
            // `writeBytes` returns Unit, so null here means only that the write failed.
            runCatching { fichier.writeBytes(octets) }.getOrNull() ?: return null
        }
        // The modification time in `v` gives a rewritten file a different URI.
        return ("content://${contexte.packageName}.images/p/" +
                "$nom?v=${fichier.lastModified()}").toUri()
    }

    private val chezMoi by lazy {
        FileMaMusique(radios) { m, sid, n -> morceauVersItem(m, sid, n) }
    }

    /** Un MediaItem pour un autre morceau, sur la station de l'item donné. */
    fun refaire(item: MediaItem, m: Morceau): MediaItem {
        // An item whose id does not normalise is placed on "maradio".
        val stationId = MaRadio.normaliser(item.mediaId) ?: "maradio"
        return morceauVersItem(m, stationId, nom(stationId))
    }

    internal fun morceauVersItem(m: Morceau, stationId: String, nom: String): MediaItem {
        val (artiste, titre) = identite(m)
        return morceauVersItem(m, stationId, nom, artiste, titre)
    }

    private fun morceauVersItem(
        m: Morceau, stationId: String, nom: String, artiste: String, titre: String,
    ): MediaItem {
        return MediaItem.Builder()
            .setMediaId(MaRadio.idMorceau(m, stationId))
            .setUri(radios.musique.uri(m.id))
            .setClippingConfiguration(blancsCoupes(m))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(titre).setArtist(artiste.ifEmpty { nom })
                    .setAlbumTitle(avecTagsConnus(m).album)
                    .setStation(nom)
                    .setArtworkUri(jaquetteMorceau(m))
                    .setIsPlayable(true).setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .build()
            )
            .build()
    }

    /** Un morceau long, d'après le verdict sur son type de fichier ; faux en cas d'erreur. */
    fun estLong(m: Morceau): Boolean =
        runCatching { radios.typesFichiers.verdict(m.id)?.long == true }.getOrDefault(false)

    fun estLongDe(item: MediaItem?): Boolean =
        morceauDe(item)?.let(::estLong) ?: false

    /** La fenêtre de lecture d'un morceau : blancs coupés et passages parlés, s'il y a lieu. */
    private fun blancsCoupes(m: Morceau): MediaItem.ClippingConfiguration {
        // Un morceau long ne se coupe pas.
        if (estLong(m)) return MediaItem.ClippingConfiguration.UNSET
        val enchainement = radios.reglages.enchainement.value
        // With blank cutting off, only spoken passages can shape the window.
        val (debut, fin) = if (enchainement.blancs) coupeBlancs(m, enchainement) else (null to null)
        val coupe = CoupeElement.combiner(
            debut, fin, passagesParles(m), m.dureeMs.takeIf { it > 0 })
        // With nothing to cut, UNSET leaves the whole track.
        return if (coupe.vide) MediaItem.ClippingConfiguration.UNSET
        else MediaItem.ClippingConfiguration.Builder()
            .setStartPositionMs(coupe.debutMs ?: 0L)
            .setEndPositionMs(coupe.finMs ?: Long.MIN_VALUE) // MIN_VALUE = jusqu'à la fin
            .build()
    }

    /** Les points de coupe des blancs, en millisecondes : ceux du son mesuré si
     *  l'enchaînement analyse le son, sinon ceux de l'analyse du morceau. */
    private fun coupeBlancs(
        m: Morceau,
        enchainement: ReglagesEnchainement,
    ): Pair<Long?, Long?> {
        if (enchainement.mode.analyseLeSon) {
            analyseSon(m)?.let { s ->
                val debut = s.debut
                val fin = s.fin
                // The measured bounds are used only when both exist and the end comes after the
                // start. Otherwise it falls back to the track analysis.
                if (debut != null && fin != null && fin > debut) {
                    // Seconds to milliseconds, for example 1.25 s gives 1250 ms and 183.4 s gives
                    // 183400 ms.
                    return (debut * 1000).toLong() to (fin * 1000).toLong()
                }
            }
        }
        // Repli sur l'analyse du morceau, sans fin si elle n'en donne pas.
        val a = radios.analyses.de(m) ?: return null to null
        // The start is always converted. The end stays null when the analysis gives none, which
        // leaves the end uncut.
        return (a.debut * 1000).toLong() to a.fin?.let { (it * 1000).toLong() }
    }

    private companion object {
        /** L'attente maximale des titres diffusés, quand d'autres sources existent. */
        const val ATTENTE_DIFFUSES_MS = 400L
    }
}
