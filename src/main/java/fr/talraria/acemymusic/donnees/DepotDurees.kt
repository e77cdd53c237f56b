package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.Doublons
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.Id3v2
import fr.talraria.acemymusic.coeur.duree.CasDuree
import fr.talraria.acemymusic.coeur.duree.DureeIgnoree
import fr.talraria.acemymusic.coeur.duree.EntreeDuree
import fr.talraria.acemymusic.coeur.duree.EtatDurees
import fr.talraria.acemymusic.coeur.duree.MesureDuree
import fr.talraria.acemymusic.coeur.duree.Mp3Trames
import fr.talraria.acemymusic.coeur.duree.Mp4Durees
import fr.talraria.acemymusic.coeur.duree.OggDurees
import fr.talraria.acemymusic.coeur.duree.ReferencesDurees
import fr.talraria.acemymusic.coeur.duree.RegleDuree
import fr.talraria.acemymusic.coeur.duree.ReparationDuree
import fr.talraria.acemymusic.coeur.menage.minutes
import fr.talraria.acemymusic.coeur.menage.RemplacementDuree
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Accès aux durées réelles côté Android. Le noyau (mesure, détection) est
 * dans `coeur.duree` ; ce dépôt lit les octets par le ContentResolver et
 * conserve les verdicts dans `durees.json`.
 */
class DepotDurees(private val contexte: Context) {
    private val app: RadiosApp get() = contexte.radios
    private val fichier = File(contexte.filesDir, "durees.json")
    /**
     * Unknown keys are ignored, so a file that carries extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    // Taille maximale d'un fichier lu en entier, selon le tas disponible.
    private val enMemoireMax get() = EcritureLocale.enMemoireMax(Runtime.getRuntime().maxMemory())

    /**
     * A missing or unreadable file, or one that no longer decodes, starts from an empty state
     * instead of failing construction.
     */
    private var etat: EtatDurees = try {
        json.decodeFromString(EtatDurees.serializer(), fichier.readText())
    } catch (_: Throwable) {
        EtatDurees()
    }

    // Dernier état publié : publier() ne republie que s'il a changé.
    private var publie: Triple<Map<Long, MesureDuree>, List<DureeIgnoree>, List<RemplacementDuree>>? =
        null

    /** Incrémenté à chaque publication. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private fun enregistrer() {
        runCatching {
            val tmp = File(fichier.parentFile, fichier.name + ".tmp")
            tmp.writeText(json.encodeToString(EtatDurees.serializer(), etat))
            // The temporary file means an interrupted write leaves the previous durees.json
            // intact. If the rename fails, the target is deleted and the rename tried once more.
            // Any failure is swallowed by runCatching.
            if (!tmp.renameTo(fichier)) { fichier.delete(); tmp.renameTo(fichier) }
        }
    }

    /** Publie vers [DureesConnues] les cas détectés qui ne sont pas mis de
     *  côté, puis incrémente [version]. */
    private fun publier() {
        val mesures = etat.mesures.mapNotNull { e -> e.mesure?.let { e.id to it } }.toMap()
        val nouveau = Triple(mesures, etat.ignores, etat.remplacements)
        // This is structural equality on maps and lists. An unchanged state neither calls
        // DureesConnues nor bumps version.
        if (nouveau == publie) return
        publie = nouveau
        val exclus = etat.ignores.associateBy { it.id }
        DureesConnues.publier(
            etat.mesures.mapNotNull { e ->
                val m = e.mesure ?: return@mapNotNull null
                val cas = m.cas ?: return@mapNotNull null
                // Une mise de côté ne vaut que pour la même taille et la même date.
                val pris = exclus[e.id]
                if (pris == null || pris.taille != e.taille || pris.modifie != e.modifie) {
                    return@mapNotNull e.id to Triple(e.taille, e.modifie, cas)
                }
                null
            }.toMap()
        )
        _version.value++
    }

    /** Durées réelles de l'index courant. Une mesure ne sert que si le
     *  couple (taille, modifié) correspond à la fiche : un fichier remplacé
     *  en place ne porte pas la mesure de son prédécesseur. */
    fun mesures(): Map<Long, MesureDuree> {
        val fiches = app.locaux.fiches.value
        return etat.mesures.mapNotNull { e ->
            val f = fiches[e.id]
            // A fiche whose size or date differs from the entry gets no measure.
            if (f == null || f.taille != e.taille || f.modifie != e.modifie) null
            else e.mesure?.let { e.id to it }
        }.toMap()
    }
    fun mesure(id: Long): MesureDuree? = mesures()[id]

    /** Entrées brutes, sans contrôle d'index, par identifiant. */
    fun entrees(): Map<Long, EntreeDuree> = etat.mesures.associateBy { it.id }

    /** Ce fichier a-t-il une entrée au couple de son index (durée annoncée
     *  comprise) ? */
    fun mesure(f: FichierIndexe): Boolean = etat.mesures.any {
        // The announced duration must match too, so a retagged file counts as unmeasured.
        it.id == f.id && it.taille == f.taille && it.modifie == f.modifie &&
            it.annonceMs == f.dureeMs
    }

    private fun presents(): List<ReferencesDurees.Present> = app.locaux.fiches.value.values.map {
        ReferencesDurees.Present(it.id, it.taille, it.modifie, app.clesAudio.actuelle(it.cleAudio))
    }

    /** Identifiants mis de côté parmi les fichiers présents. */
    fun ignores(): Set<Long> = ReferencesDurees.ignores(etat.ignores, presents())
    fun remplacements(): List<RemplacementDuree> =
        ReferencesDurees.remplacements(etat.remplacements, presents())

    /** Reporte les verdicts d'une clé audio sur une autre ; rend 1 si l'état a changé. */
    @Synchronized fun remplacerCle(avant: String, apres: String): Int {
        val suivi = ReferencesDurees.suivre(etat, avant, apres)
        // This is an identity test. Getting back the same instance means nothing changed, so
        // nothing is written or published.
        if (suivi === etat) return 0
        etat = suivi; enregistrer(); publier(); return 1
    }

    /** Met le fichier de côté : son verdict n'est plus publié. */
    suspend fun ignorer(f: FichierIndexe) = verrou.withLock { synchronized(this@DepotDurees) {
        etat = etat.copy(
            ignores = etat.ignores
                // Remplace une mise de côté du même fichier ou de la même clé audio.
                .filter { it.id != f.id && (f.cleAudio == null || it.cleAudio != f.cleAudio) } +
                DureeIgnoree(f.id, f.taille, f.modifie, f.cleAudio)
        )
        enregistrer(); publier()
    } }

    /** Note le fichier comme remplacé, sous sa clé de doublon. */
    suspend fun noterRemplacement(f: FichierIndexe) = verrou.withLock {
        // A file with no doublon key is not recorded at all.
        val cle = Doublons.cle(f.biblio()) ?: return@withLock
        synchronized(this@DepotDurees) {
        etat = etat.copy(
            remplacements = etat.remplacements.filter { it.ancien != f.id } +
                RemplacementDuree(f.id, cle, System.currentTimeMillis() / 1000, f.cleAudio)
        )
        enregistrer(); publier()
        }
    }

    private val verrou = Mutex()

    private fun extension(f: FichierIndexe): String =
        f.nom.substringAfterLast('.', "").ifEmpty { f.format }

    /** Mesure les fichiers mesurables absents du cache ou modifiés depuis, en
     *  tenant [avancement] à jour. Les entrées hors index sont élaguées ;
     *  l'état est enregistré tous les 200 fichiers. Rend vrai si un nouveau
     *  cas est apparu. */
    suspend fun examiner(): Boolean = withContext(Dispatchers.IO) { verrou.withLock {
        app.locaux.pret()
        val fiches = app.locaux.fiches.value
        // Complète les verdicts avec la clé audio des fiches.
        synchronized(this@DepotDurees) {
        val avant = ReferencesDurees.completer(etat) { id -> fiches[id]?.cleAudio }
        // Completed audio keys are saved at once, even if the scan later finds nothing to measure.
        if (avant !== etat) { etat = avant; enregistrer() }
        }
        // Un fichier déjà mesuré à sa taille, sa date et sa durée annoncée est passé.
        val enCache = etat.mesures.associateBy { it.id }
        val cibles = fiches.values.filter { f ->
            val m = enCache[f.id]
            RegleDuree.mesurable(extension(f)) &&
                !(m != null && m.taille == f.taille && m.modifie == f.modifie &&
                    m.annonceMs == f.dureeMs)
        }
        // Cached entries of files that are not retargeted are kept as they are. Only ids still in
        // the index survive.
        val nouvelles = enCache.filterKeys { it in fiches }.toMutableMap()
        _avancement.value = 0 to cibles.size
        val parCle = DureesParCle(app.local.mesuresParCle)
        var depuis = 0
        var casOublie = false
        for (f in cibles) {
            depuis++
            // Verdict déjà connu pour la clé : le fichier n'est pas relu.
            if (parCle.dejaVerifiee(f)) {
                // No measure is stored, but the entry makes the next scan skip this file.
                nouvelles[f.id] = EntreeDuree(f.id, f.taille, f.modifie, f.dureeMs, null)
                _avancement.value = depuis to cibles.size
                continue
            }
            // Les échecs aussi sont mémorisés, sans mesure.
            val resultat = runCatching { mesurer(f) }
            val mesure = resultat.getOrNull()
            val precedent = nouvelles[f.id]?.mesure?.cas
            // Seule une mesure qui a trouvé un cas est gardée.
            nouvelles[f.id] = EntreeDuree(
                f.id, f.taille, f.modifie, f.dureeMs,
                mesure?.takeIf { it.cas != null }
            )
            parCle.garder(f, resultat)
            // This is true only for a case that is new or differs from the one already stored. A
            // repeated identical case does not count.
            if (mesure?.cas != null && mesure.cas != precedent) casOublie = true
            _avancement.value = depuis to cibles.size
            // With 450 targets the state is saved after files 200 and 400, and again after the
            // loop.
            if (depuis % 200 == 0) {
                synchronized(this@DepotDurees) {
                etat = etat.copy(mesures = nouvelles.values.toList())
                enregistrer()
                }
                parCle.ecrire()
            }
        }
        parCle.ecrire()
        synchronized(this@DepotDurees) {
        etat = ReferencesDurees.elaguer(
            etat.copy(mesures = nouvelles.values.toList()), presents()
        )
        enregistrer()
        publier()
        }
        // A pair of 0 to 0 marks that no scan is running.
        _avancement.value = 0 to 0
        casOublie
    } }

    private val _avancement = MutableStateFlow(0 to 0)
    /** Fichiers examinés / total du scan en cours. */
    val avancement: StateFlow<Pair<Int, Int>> = _avancement.asStateFlow()

    /**
     * This must stay below the declarations of publie, _version and _avancement. Property
     * initializers run in order, so publier() would otherwise see them uninitialised.
     */
    init {
        publier()
    }

    // --- Accès SAF ---------------------------------------------------------

    private fun ouvrir(u: Uri) =
        contexte.contentResolver.openInputStream(u) ?: throw ErreurTags("fichier illisible")

    /** Lit au plus `n` octets à partir de `debut`. */
    private fun lire(u: Uri, debut: Long, n: Int): ByteArray = ouvrir(u).use { flux ->
        var reste = debut
        while (reste > 0) {
            // skip() peut rendre 0 sans être à la fin : on avance alors d'un
            // octet par read(), dont -1 signale la fin.
            val s = flux.skip(reste)
            if (s > 0) { reste -= s; continue }
            // If the stream ends before debut is reached, the result is an empty array.
            if (flux.read() < 0) return@use ByteArray(0)
            reste--
        }
        val out = ByteArray(n)
        var lu = 0
        while (lu < n) {
            val b = flux.read(out, lu, n - lu)
            if (b < 0) break
            lu += b
        }
        // The result is shorter than n when the stream ends early.
        out.copyOf(lu)
    }

    /** Lit le fichier entier en mémoire ; refusé au-delà de [enMemoireMax]. */
    private fun lireTout(f: FichierIndexe): ByteArray {
        if (f.taille > enMemoireMax) throw ErreurTags("fichier trop gros pour être lu en entier")
        val u = Uri.parse(f.uri)
        return ouvrir(u).use { it.readBytes() }
    }

    /** Localise l'atome `moov` sans charger le reste : ne lit que les
     *  en-têtes des atomes, puis le moov seul, plafonné à 32 Mo. */
    private fun moov(u: Uri, taille: Long): ByteArray? {
        var pos = 0L
        // At least an 8-byte header must fit before the end of the file.
        while (pos + 8 <= taille) {
            val t = lire(u, pos, 16)
            if (t.size < 8) return null
            var len = be32(t, 0)
            // A size field of 1 means a 64-bit size follows in bytes 8 to 15. A size of 0 means
            // the atom runs to the end of the file.
            if (len == 1L && t.size >= 16) len = (be32(t, 8) shl 32) or be32(t, 12)
            else if (len == 0L) len = taille - pos
            // An atom shorter than its own 8-byte header would make pos stall or go backwards, so
            // the walk stops here.
            if (len < 8L) return null
            val nom = String(t, 4, 4, Charsets.ISO_8859_1)
            if (nom == "moov") {
                // The 32 MiB cap also keeps len.toInt() in range. A larger moov yields null, which
                // the caller reports as "atome moov absent".
                return if (len <= 32L * 1024 * 1024) lire(u, pos, len.toInt()) else null
            }
            pos += len
        }
        return null
    }

    /**
     * This is big-endian and unsigned: bytes 00 00 01 00 give 256, and FF FF FF FF gives
     * 4294967295 rather than -1.
     */
    private fun be32(b: ByteArray, i: Int): Long =
        (((b[i].toLong() and 0xff) shl 24) or ((b[i + 1].toLong() and 0xff) shl 16)
            or ((b[i + 2].toLong() and 0xff) shl 8) or (b[i + 3].toLong() and 0xff))

    // --- Mesure ------------------------------------------------------------

    fun mesurer(f: FichierIndexe): MesureDuree? = when (RegleDuree.familles(extension(f))) {
        // Un MP3 n'est lu en entier que si le début de l'audio l'exige.
        "mp3" -> {
            val u = Uri.parse(f.uri)
            // The first 10 bytes hold any ID3v2 header, which gives the offset where the audio
            // starts.
            val debut = Id3v2.debutAudio(lire(u, 0, 10)).toLong()
            val tete = lire(u, debut, 64 * 1024)
            // A null result here means no measure is taken at all, and no entry with a case is
            // kept.
            if (!Mp3Trames.aLireEnEntier(tete, debut, f.taille)) null
            else if (f.taille > enMemoireMax)
                // This returns a measure with no case and a defaut message instead of throwing.
                MesureDuree(f.dureeMs, null, raison = "fichier trop gros pour être lu en entier")
            else Mp3Trames.mesurer(lireTout(f), f.dureeMs)
        }
        "mp4" -> {
            val m = moov(Uri.parse(f.uri), f.taille)
                ?: return MesureDuree(f.dureeMs, null, raison = "atome moov absent")
            Mp4Durees.boites(m, 0, m.size).firstOrNull()?.let { Mp4Durees.mesurer(m, it, f.taille, f.dureeMs) }
        }
        "ogg" -> {
            // Tête et queue du fichier suffisent.
            val u = Uri.parse(f.uri)
            OggDurees.mesurer(
                lire(u, 0, 4096),
                lire(u, (f.taille - 65536).coerceAtLeast(0), 65536),
                f.dureeMs,
            )
        }
        else -> null
    }

    /** Mesure un fichier et remplace son entrée ; une mesure sans cas n'est
     *  pas gardée. */
    suspend fun remesurer(f: FichierIndexe): MesureDuree? = withContext(Dispatchers.IO) {
        // A failed measure, or one without a case, still replaces the old entry with one holding
        // no measure.
        val mesure = runCatching { mesurer(f) }.getOrNull()?.takeIf { it.cas != null }
        // The file is read before the lock is taken. Only the state update is serialised with
        // examiner and the other writers.
        verrou.withLock { synchronized(this@DepotDurees) {
            etat = etat.copy(
                mesures = etat.mesures.filter { it.id != f.id } +
                    EntreeDuree(f.id, f.taille, f.modifie, f.dureeMs, mesure)
            )
            enregistrer(); publier()
        } }
        mesure
    }

    // --- Réparation --------------------------------------------------------

    /** Réparation possible d'un en-tête faux, si le fichier n'est pas déjà
     *  suivi par les corrections et tient en mémoire. */
    fun reparation(f: FichierIndexe): ReparationDuree? {
        val cas = mesure(f.id)?.takeIf { it.cas == CasDuree.ENTETE_FAUSSE } ?: return null
        val r = cas.reparation?.let(ReparationDuree::de) ?: return null
        // Files already followed by the corrections, or too large to load, get no repair.
        return if (!app.corrections.suivi(f) && f.taille <= enMemoireMax) r else null
    }

    /** Extrait la fin d'un MP3 ou d'un Ogg dans le cache `fin-ecoute`. */
    suspend fun fin(f: FichierIndexe): File? = withContext(Dispatchers.IO) {
        val format = extension(f).lowercase()
        val jeu = when (RegleDuree.familles(format)) {
            "mp3" -> runCatching { Mp3Trames.fin(lireTout(f)) }.getOrNull()
            "ogg" -> runCatching { OggDurees.fin(lireTout(f)) }.getOrNull()
            else -> null
        } ?: return@withContext null
        val dossier = File(contexte.cacheDir, "fin-ecoute").apply { mkdirs() }
        // Earlier extracts are deleted, so the folder holds only the latest one.
        dossier.listFiles()?.forEach { it.delete() }
        File(dossier, "fin.$format").also { it.writeBytes(jeu) }
    }

    /** Répare la durée : les octets sont préparés puis appliqués par les corrections. */
    suspend fun reparer(f: FichierIndexe, serie: Long?): Result<String> {
        // A null result here also covers an entry whose size or date no longer matches the index.
        val cas = mesure(f.id) ?: return Result.failure(ErreurTags("durée déjà juste"))
        val reparation = cas.reparation?.let(ReparationDuree::de)
            ?: return Result.failure(ErreurTags(
                "le téléphone ne sait pas le réparer sans réencoder : à réparer sur le poste"))
        val preparee = app.corrections.preparerOctets(
            f,
            "duree",
            listOf(
                "Durée ${minutes(cas.annonceMs)} → ${minutes(cas.reelleMs ?: 0L)} : " +
                "${reparation.libelle}"
            ),
            "ménage",
            { octets ->
                if (reparation == ReparationDuree.XING) Mp3Trames.reparer(octets)
                else Mp4Durees.reparer(octets)
            },
            { before, after ->
                if (reparation == ReparationDuree.XING) Mp3Trames.controler(before, after)
                else Mp4Durees.controler(before, after)
            },
        ).getOrElse { return Result.failure(it) }
        return app.corrections.appliquer(preparee, serie, false)
    }
}
