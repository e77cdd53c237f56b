/*
 * Keeps a single "tag the folder" job on the device. Its state is an analysis held in a StateFlow
 * and saved to a JSON file in the app's files directory, and the file is read back only once per
 * instance. Callers start, resume, cancel, continue or forget the job, and one background Job on
 * the app scope classifies each remaining file through identification. That Job saves progress
 * every ten files and, once every file is done, reclassifies from stored groups and queries
 * MusicBrainz for keys still unknown. Coroutine updates to the state take the mutex `verrou`
 * around their read-modify-write. `ecrire` then writes the chosen propositions as tag corrections,
 * optionally renames and files media-store files, and returns a summary.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.LotTagsDossier
import fr.talraria.acemymusic.coeur.PropositionAcoustid
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.coeur.TagsDossier
import fr.talraria.acemymusic.coeur.menage.Correction
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Le travail « taguer le dossier », mémorisé sur l'appareil dans un
 * fichier JSON.
 */
class DepotTaguerDossier(private val contexte: Context) {

    internal val app: RadiosApp get() = contexte.getRadios()
    private val fichier = File(contexte.filesDir, "taguer-dossier.json")
    /**
     * Non-reentrant lock: `rattacher` and `garder` do not take it themselves, so callers that
     * already hold it can call them without deadlocking.
     */
    internal val verrou = Mutex()

    /**
     * Null means there is no job, neither in memory nor on disk.
     */
    internal val _analyse = MutableStateFlow<LotTagsDossier.Analyse?>(null)
    val analyse: StateFlow<LotTagsDossier.Analyse?> = _analyse.asStateFlow()

    internal val _ouvert = MutableStateFlow(false)
    val ouvert: StateFlow<Boolean> = _ouvert.asStateFlow()

    private val _enCours = MutableStateFlow(false)
    val enCours: StateFlow<Boolean> = _enCours.asStateFlow()

    /**
     * Set before the read, so even a missing or unreadable file is tried only once and the decoder
     * then receives null.
     */
    internal var charge = false
    private var tache: Job? = null

    private fun charger() {
        if (charge) return
        charge = true
        _analyse.value = LotTagsDossier.decoder(runCatching { fichier.readText() }.getOrNull())
    }

    /**
     * Null deletes the file. Otherwise the JSON goes to a ".tmp" sibling first and is renamed over
     * the target, so an interrupted write never leaves a half-written file in place. Errors are
     * swallowed by runCatching and callers ignore the result.
     */
    internal fun garder(analyse: LotTagsDossier.Analyse?) = runCatching {
        if (analyse == null) { fichier.delete(); return@runCatching }
        val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
        tmp.writeText(LotTagsDossier.encoder(analyse))
        // If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(fichier)) { fichier.delete(); tmp.renameTo(fichier) }
    }

    fun montrer() { _ouvert.value = true }
    fun fermer() { _ouvert.value = false }

    /** Démarre un nouveau travail sur les fichiers donnés. */
    fun commencer(
        cle: String,
        libelle: String,
        ids: List<Long>,
        inclureControles: Boolean = false,
    ) {
        tache?.cancel()
        app.portee.launch {
            verrou.withLock {
                // Attaching before reading the current value merges keys found in the local index
                // into the map carried over to the new job.
                rattacher()
                val reporte = _analyse.value
                // Known audio keys carry over from the previous work, so restarting keeps them.
                // The file list and options are replaced.
                _analyse.value = LotTagsDossier.Analyse(
                    cle = cle,
                    libelle = libelle,
                    ids = ids.distinct(),
                    cles = reporte?.cles ?: emptyMap(),
                    inclureControles = inclureControles,
                )
                garder(_analyse.value)
            }
            // Called after the lock is released; the launched task takes the lock again for each
            // of its own updates.
            lancer()
        }
    }

    /** Relance le travail courant en incluant ou non les contrôles. */
    fun inclureControles(oui: Boolean, tous: List<Long>) {
        // Restarts with the full list `tous` under the same key and label, so known audio keys
        // survive through `commencer`.
        val actuelle = _analyse.value ?: return
        commencer(actuelle.cle, actuelle.libelle, tous, oui)
    }

    /** Recharge le travail gardé et le relance s'il n'est ni fini ni annulé. */
    fun reprendre() {
        // Loading is a no-op after the first call. A job is relaunched only if it is neither
        // finished nor cancelled and no task is running.
        charger()
        // Called here without taking `verrou`.
        rattacher()
        val actuelle = _analyse.value ?: return
        if (actuelle.finie || actuelle.annulee) return
        if (tache?.isActive != true) lancer()
    }

    /** Remplace une clé audio par une autre dans le travail mémorisé ;
     *  rend 1 si elle y figurait, 0 sinon. */
    suspend fun remplacerCle(avant: String, apres: String): Int = verrou.withLock {
        val actuelle = _analyse.value ?: return 0
        if (avant !in actuelle.cles.values) return 0
        _analyse.value = actuelle.copy(
            cles = actuelle.cles.mapValues { (_, cle) -> if (cle == avant) apres else cle },
        )
        garder(_analyse.value)
        1
    }

    /** Complète `cles` depuis l'index local, sans écraser une clé connue,
     *  puis rattache le travail aux fichiers encore présents. */
    fun rattacher() {
        val actuelle = _analyse.value ?: return
        val locaux = app.locaux.fiches.value
        // With an empty local index nothing is completed or attached.
        if (locaux.isEmpty()) return
        val porteuses = HashMap<String, Long>()
        for (indexe in locaux.values) {
            val cleAudio = indexe.cleAudio?.takeIf { it.isNotEmpty() } ?: continue
            // When several files share an audio key, the first one met in the index's iteration
            // order is kept as its carrier.
            porteuses.putIfAbsent(cleAudio, indexe.id)
        }
        // Only ids without a key get one from the index. For ids [5,7], cles {"5":"k1"} and file 7
        // indexed with "k2", cles becomes {"5":"k1","7":"k2"}; an existing key is never
        // overwritten.
        val manquantes = actuelle.ids.filter { id -> id.toString() !in actuelle.cles }
            .mapNotNull { id ->
                locaux[id]?.cleAudio?.takeIf { it.isNotEmpty() }?.let { id.toString() to it }
            }
        val completee = if (manquantes.isEmpty()) actuelle
        else actuelle.copy(cles = actuelle.cles + manquantes)
        val rattachee = completee.rattacher(locaux.keys, porteuses)
        // Identity test: the state is published and saved only when a new object came back, which
        // is always the case once keys were added.
        if (rattachee !== actuelle) {
            _analyse.value = rattachee
            garder(rattachee)
        }
    }

    /** Rattache le travail à l'index local, le reclasse, et relance la
     *  recherche MusicBrainz s'il en reste. */
    fun actualiser() {
        app.portee.launch {
            charger()
            verrou.withLock { rattacher() }
            reclasser()
            val analyse = _analyse.value ?: return@launch
            // MusicBrainz is relaunched only for a finished job whose lookup is incomplete, with
            // no task running and keys still to look up.
            if (!analyse.finie || analyse.mbComplete || tache?.isActive == true) return@launch
            if (analyse.aChercherMb().isEmpty()) return@launch
            lancer()
        }
    }

    /** Reclasse l'analyse depuis les groupes gardés par l'appartenance. */
    private suspend fun reclasser() {
        // The groups are gathered outside the lock. The value is read again under the lock before
        // it is replaced, so changes made in between are not lost.
        val actuelle = _analyse.value ?: return
        val longs = runCatching { app.typesFichiers.longs() }.getOrDefault(emptySet())
        val fichiers = actuelle.ids.mapNotNull { app.locaux.fiche(it) }.associateBy { it.id }
        val groupes = runCatching {
            app.appartenance.gardees(fichiers.values.mapNotNull { it.cleAudio?.takeIf { iden -> iden.isNotEmpty() } })
        }.getOrDefault(emptyMap())
        // With no stored groups for any file, the analysis is left untouched.
        if (groupes.isEmpty()) return
        val mb = runCatching { app.appartenance.groupesConnus() }.getOrDefault(emptyMap())
        val stores = HashMap<Long, Pair<TagsDossier.Fichier, List<PropositionAcoustid>>>()
        for (indexe in fichiers.values) {
            val cleAudio = indexe.cleAudio ?: continue
            // Files without an audio key or without stored groups stay out of `stores`, so the
            // lookup passed to `reclasser` returns null for them.
            val trouves = groupes[cleAudio] ?: continue
            stores[indexe.id] = fichierTD(indexe, indexe.id in longs) to trouves
        }
        verrou.withLock {
            val actuelle = _analyse.value ?: return
            val reclasse = actuelle.reclasser({ id -> stores[id] }, mb)
            // Same identity test as in `rattacher`: no change means no save.
            if (reclasse === actuelle) return@withLock
            _analyse.value = reclasse
            garder(reclasse)
        }
    }

    /** Interroge MusicBrainz pour les clés dont les groupes ne sont pas
     *  encore connus, puis reclasse. */
    private suspend fun completerMusicBrainz() {
        val analyse = _analyse.value ?: return
        if (analyse.mbComplete) return
        var reseau = 0
        var interrompu = false
        reseau@ for (cle in analyse.aChercherMb()) {
            // A cancelled task leaves without saving its request count.
            if (!coroutineContext.isActive) return
            // Known groups are re-read for every key, so a key learned during the loop is skipped
            // without a request.
            val mb = runCatching { app.appartenance.groupesConnus() }.getOrDefault(emptyMap())
            if (cle in mb) continue
            // A null answer stops the loop; `mbComplete` then stays false, so `actualiser` can try
            // the remaining keys later.
            if (app.appartenance.groupes(cle) == null) { interrompu = true; break@reseau }
            reseau++
        }
        verrou.withLock {
            val reprise = _analyse.value ?: return@withLock
            _analyse.value = reprise.copy(mbComplete = !interrompu, requetesMb = reprise.requetesMb + reseau)
            garder(_analyse.value)
        }
        reclasser()
    }

    /**
     * Runs without the lock. The job is marked cancelled and saved at once, and `enCours` drops
     * before the task's own finally block runs.
     */
    fun annuler() {
        tache?.cancel()
        _analyse.value = _analyse.value?.copy(annulee = true)
            ?.also(::garder)
        _enCours.value = false
    }

    /**
     * Clears the cancelled flag without saving; the launched task's finally block saves it.
     * Nothing new starts if a task is still active.
     */
    fun continuer() {
        val analyse = _analyse.value ?: return
        _analyse.value = analyse.copy(annulee = false)
        lancer()
    }

    /** Efface le travail mémorisé. */
    fun oublier() {
        // The task and the analysis are captured before cancelling, because cancellation only
        // takes effect when the task next suspends.
        val ancienne = tache
        val oubliee = _analyse.value
        ancienne?.cancel()
        _analyse.value = null
        garder(null)
        _ouvert.value = false
        // Without a previous task nothing can write the old job back.
        if (ancienne == null) return
        app.portee.launch {
            ancienne.join()
            verrou.withLock {
                // Only the forgotten work, written back by the cancelled task, is cleared again: a
                // new work brings a list of ids of its own.
                val reste = _analyse.value
                // Reference equality on the ids list: copies made with `copy` share the same list,
                // so any copy of the forgotten job matches, while `commencer` always builds a new
                // list with `distinct`.
                if (reste == null || reste.ids === oubliee?.ids) {
                    _analyse.value = null
                    garder(null)
                }
            }
        }
    }

    /** Analyse les fichiers restants en tâche de fond, puis complète
     *  MusicBrainz une fois le travail fini. */
    internal fun lancer() {
        // At most one analysis task: a second call while one is active does nothing.
        if (tache?.isActive == true) return
        tache = app.portee.launch {
            _enCours.value = true
            try {
                try {
                    val longs = runCatching { app.typesFichiers.longs() }.getOrDefault(emptySet())
                    var desDepuisSauvegarde = 0
                    verrou.withLock { rattacher() }
                    // The remaining ids are taken once, at the start of the loop.
                    for (id in _analyse.value?.restants().orEmpty()) {
                        if (!isActive) break
                        val indexe = app.locaux.fiche(id)
                        // A file gone from the index makes the job attach itself again, and the
                        // file is skipped.
                        if (indexe == null) {
                            verrou.withLock { rattacher() }
                            continue
                        }
                        // Done outside the lock, since it can wait a minute or more on rate
                        // limits.
                        val (classement, depuisCache) = analyser(id, id in longs)
                        verrou.withLock {
                            // If the job was forgotten meanwhile, the whole task ends here; both
                            // finally blocks still run.
                            val actuelle = _analyse.value ?: return@launch
                            _analyse.value = actuelle.avec(
                                id,
                                classement,
                                depuisCache,
                                indexe.cleAudio,
                            )
                            desDepuisSauvegarde++
                            if (desDepuisSauvegarde >= 10 || _analyse.value?.finie == true) {
                                garder(_analyse.value)
                                desDepuisSauvegarde = 0
                            }
                        }
                    }
                    // Reclassing and the MusicBrainz step run only if the loop was not cancelled
                    // and the job is finished.
                    if (isActive) {
                        val terminee = _analyse.value?.finie == true
                        if (terminee) {
                            runCatching { app.appartenance.enregistrer() }
                            reclasser()
                            completerMusicBrainz()
                        }
                    }
                } finally {
                    // Membership data is saved even when the task is cancelled or fails.
                    runCatching { app.appartenance.enregistrer() }
                }
            } finally {
                // Whatever happened, the latest state is saved and `enCours` is cleared.
                _analyse.value?.let(::garder)
                _enCours.value = false
            }
        }
    }

    /** Classe un fichier ; les fichiers longs et libres de droits ne
     *  s'identifient pas. Trois essais quand AcoustID limite les requêtes. */
    private suspend fun analyser(
        id: Long,
        long: Boolean,
    ): Pair<TagsDossier.Classement, Boolean> {
        // An id missing from the index is classed under the placeholder name "?" with a reason.
        val indexe = app.locaux.fiche(id)
            ?: return TagsDossier.classer(
                TagsDossier.Fichier("?"),
                null,
                "fichier introuvable",
            ) to false
        val fichier = fichierTD(indexe, long)
        if (fichier.long || fichier.libre) {
            return TagsDossier.classer(fichier, null) to false
        }
        // Up to three attempts. Only the rate-limit message waits 60 seconds and retries; any
        // other failure returns at once. A third rate limit ends in the classification below,
        // after up to three minutes of waiting.
        repeat(3) {
            // The Boolean returned is true only for a known result not served from cache, and
            // false on every other path.
            when (val etat = app.appartenance.identifier(id, lot = true)) {
                is EtatAppartenance.Connu -> return TagsDossier.classer(
                    fichier,
                    etat.resultat.jugements.map { it.proposition },
                ) to !etat.depuisCache
                is EtatAppartenance.Impossible -> {
                    if (!etat.message.startsWith("AcoustID : trop de requêtes")) {
                        return TagsDossier.classer(fichier, null, etat.message) to false
                    }
                    delay(60_000)
                }
            }
        }
        return TagsDossier.classer(fichier, null, "AcoustID : trop de requêtes") to false
    }

    /**
     * An artist equal to "<unknown>" (ignoring case) becomes null. A duration of 215500 ms gives
     * 215.5 s, and zero or a negative value gives null. Lookup failures count as not free and not
     * flagged.
     */
    private fun fichierTD(f: FichierIndexe, long: Boolean) = TagsDossier.Fichier(
        nom = f.nom,
        artiste = f.artiste.takeIf { !it.equals("<unknown>", true) },
        titre = titreIndex(f),
        dureeS = f.dureeMs.takeIf { it > 0 }?.let { it / 1000.0 },
        long = long,
        libre = runCatching { app.libresDeDroits.estLibre(f.id) }.getOrDefault(false),
        controle = runCatching { app.controles.raison(f) != null }.getOrDefault(false),
    )

    /** Titre donné par le fichier, pas son nom sans extension. */
    private fun titreIndex(f: FichierIndexe): String? {
        // For the name "Song.mp3" the title "song" is dropped, while "Song (Live)" is kept; a name
        // without a dot is compared whole.
        val nom = f.nom.substringBeforeLast('.')
        return f.titre.takeIf { it.isNotBlank() && !it.equals(nom, ignoreCase = true) }
    }

    /**
     * `faits` counts tagged files, including those found already correct. `laisses` pairs each
     * skipped id with its reason, and `vides` comes from the rangement step.
     */
    data class Bilan(
        val faits: Int,
        val laisses: List<Pair<Long, String>>,
        val ranges: Int,
        val vides: List<String>,
        /** Fichiers absents de l'index : rien n'a été fait pour eux. */
        val absents: Int = 0,
        /** Ce qui n'a pas été rangé : dossiers suivis, écritures refusées. */
        val nonRanges: List<String> = emptyList(),
        /** Dossiers de destination des renommages de cette série. */
        val destinations: List<String> = emptyList(),
    )

    /**
     * Écrit les tags du lot, un fichier à la fois, puis, si demandé, range
     * les fichiers renommés. Chaque écriture passe par les corrections :
     * lire, préparer, appliquer.
     */
    suspend fun ecrire(
        ids: List<Long>,
        serie: Long,
        ranger: Boolean,
        pochette: Boolean,
        /** Appelé avant chaque fichier avec son rang dans la liste, puis
         *  avec la taille de la liste à la fin. */
        progression: (Int) -> Unit = {},
    ): Bilan {
        // Attaching and reclassing first let the propositions reflect the latest index and stored
        // groups.
        verrou.withLock { rattacher() }
        reclasser()
        // Without a job, an empty summary is returned.
        val entree = _analyse.value ?: return Bilan(0, emptyList(), 0, emptyList())
        val corrections = app.corrections
        var absents = 0
        val laisses = mutableListOf<Pair<Long, String>>()
        val renommages = mutableListOf<Correction.Nom>()
        val nonRanges = mutableListOf<String>()
        val preference = corrections.rangerCorrection
        // Existing placements, used by `rangement` to avoid name clashes within the series.
        val homonymes = if (ranger) preference.existants().toMutableList()
        else mutableListOf()
        var tags = 0

        ids.forEachIndexed { rang, id ->
            progression(rang)
            val indexe = app.locaux.fiche(id)
            // Each early exit skips both tagging and filing for that file.
            if (indexe == null) { absents++; return@forEachIndexed }
            val proposition = entree.resultat(id)?.proposition
            if (proposition == null) { laisses += id to "aucune proposition"; return@forEachIndexed }
            val avant = corrections.lire(indexe)
            if (avant.erreur != null) { laisses += id to avant.erreur; return@forEachIndexed }
            val risque = corrections.verdict(indexe)
            val plan = LotTagsDossier.plan(avant.champs, proposition, risque)
            // La pochette n'est téléchargée que si le fichier n'en a pas
            // et que le verdict le permet.
            val image = if (pochette && risque.pochette && risque.sure &&
                avant.pochette == null && indexe.pochette == null
            ) {
                // The first artwork that downloads successfully is used.
                proposition.pochettes.firstNotNullOfOrNull { corrections.telechargerPochette(it) }
            } else null
            // Nothing to change: the file is only checked again and still counts as tagged.
            if (plan.vide && image == null) {
                app.controles.verifier(id, true)
            } else {
                val libelles = plan.changements +
                    listOfNotNull(if (image != null) "Pochette intégrée" else null)
                corrections.preparer(
                    indexe,
                    plan.valeurs,
                    image,
                    "tags",
                    libelles,
                    "taguer le dossier",
                    plan.identifiants,
                ).mapCatching {
                    // A failure in either preparing or applying records its message and skips
                    // filing for that file.
                    corrections.appliquer(it, serie, false).getOrThrow()
                }.exceptionOrNull()?.let {
                    laisses += id to (it.message ?: "écriture impossible")
                    return@forEachIndexed
                }
            }
            tags++
            if (ranger) {
                // Only media-store files can be renamed; files from watched folders are reported,
                // not filed.
                if (indexe.source != "mediastore") {
                    nonRanges += "fichier d'un dossier suivi : l'appli écrit ses tags mais ne peut ni le renommer ni le ranger"
                } else {
                    // Les champs du fichier après écriture : ceux du plan,
                    // puis ceux de la proposition, pas encore relus par l'index.
                    var apres = avant.champs
                    for ((champ, v) in plan.valeurs) {
                        apres = runCatching { apres.avec(champ, v) }.getOrDefault(apres)
                    }
                    // Proposition values are applied after the plan's, so they win for the same
                    // field; a field that `avec` rejects keeps its earlier value.
                    for (champ in LotTagsDossier.CHAMPS) {
                        val v = LotTagsDossier.valeur(proposition, champ) ?: continue
                        apres = runCatching { apres.avec(champ, v) }.getOrDefault(apres)
                    }
                    val (nom, ecarte) = LotTagsDossier.rangement(
                        indexe.id, indexe.nom, indexe.dossier, apres,
                        preference.long(id), homonymes,
                        fraichement = preference.fiche(indexe, apres),
                    ) { preference.ficheDe(it) }
                    if (nom == null) {
                        nonRanges += ecarte ?: "non rangé"
                    } else {
                        renommages += nom
                        // Les fichiers suivants tiennent compte du nouvel emplacement.
                        homonymes.removeAll { it.id == indexe.id }
                        homonymes += RangementCorrection.Existant(
                            indexe.id, nom.dossierApres, nom.nomApres,
                        )
                    }
                }
            }
        }
        progression(ids.size)

        var ranges = 0
        var vides = emptyList<String>()
        if (renommages.isNotEmpty()) {
            ranges = app.rangement.ranger(renommages, serie, "taguer le dossier")
            vides = app.rangement.derniersVides
            // One "refused" entry per rename not done: 5 renames with 3 filed add 2.
            repeat(renommages.size - ranges) { nonRanges += "refusé par Android" }
        }
        verrou.withLock {
            // The series is recorded on the job and saved.
            _analyse.value = _analyse.value?.copy(serie = serie)
                ?.also(::garder)
        }
        corrections.journalChange()
        // The index is re-read and the job attached again, so it follows renamed files.
        runCatching { app.locaux.relire(false) }
        verrou.withLock { rattacher() }
        // One entry per distinct normalised destination folder.
        val destinations = renommages
            .map { RangementLot.dossierPropre(it.dossierApres) }
            .distinct()
        return Bilan(tags, laisses, ranges, vides, absents, nonRanges, destinations)
    }

    fun proposition(id: Long) = _analyse.value?.resultat(id)?.proposition
    fun valeur(p: TagsDossier.Proposition, c: ChampTag) = LotTagsDossier.valeur(p, c)
}
