package fr.talraria.acemymusic.donnees

import android.content.Context
import android.graphics.Bitmap
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.LibresDeDroits
import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.ResultatLibre
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.SourceLibre
import fr.talraria.acemymusic.coeur.SourcesLibres
import fr.talraria.acemymusic.getRadios
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Les titres libres de droits : détection (tags, nom, dossier, licence lue,
 * choix manuel), recherche de leur source libre (Jamendo, pages liées, YouTube
 * en dernier recours) et image tirée de cette source, gardée par fichier.
 */
class DepotLibresDeDroits(internal val contexte: Context, private val portee: CoroutineScope) {

    internal val app: RadiosApp get() = contexte.getRadios()
    private val prefs = contexte.getSharedPreferences("libres-de-droits", Context.MODE_PRIVATE)
    internal val dossier = File(contexte.filesDir, "libres").apply { mkdirs() }
    private val fichierEntrees = File(dossier, "entrees.json")

    /** La source retenue pour un fichier ([resultat] null : rien de libre trouvé), sa date et l'origine de son image. */
    data class Entree(val resultat: ResultatLibre?, val le: Long, val origine: String? = null)

    internal val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private val _manuels = MutableStateFlow(lireCarte(MANUELS))
    /** Étiquette manuelle par fichier : « libre » ou « commercial ». */
    val manuels: StateFlow<Map<Long, String>> = _manuels.asStateFlow()
    private val licences = ConcurrentHashMap(lireCarte(LICENCES))

    private var entrees: MutableMap<String, Entree>? = null
    private val limiteurs = ConcurrentHashMap<SourceLibre, Limiteur>()

    /** Les fichiers indexés présumés libres de droits. */
    fun libres(): Set<Long> = app.locaux.fiches.value.keys.filterTo(HashSet()) { estLibre(it) }

    /**
     * La présomption pour le fichier [id], null s'il n'est pas indexé ou si la détection échoue (comme dans
     * IdentiteFichier, un échec coupe ce chemin sans rien casser).
     */
    fun detection(id: Long): LibresDeDroits.Detection? {
        val f = app.locaux.fiche(id) ?: return null
        return runCatching { LibresDeDroits.detecter(f.biblio(), f.dossier, _manuels.value[id], licences[id].orEmpty()) }
            .getOrNull()
    }

    fun estLibre(id: Long): Boolean = detection(id)?.libre == true

    /** Fixe l'étiquette manuelle (« libre », « commercial »), ou revient à la détection avec null. */
    fun corriger(id: Long, manuel: String?) {
        _manuels.update { if (manuel == null) it - id else it + (id to manuel) }
        ecrireCarte(MANUELS, _manuels.value)
        _version.update { it + 1 }
    }

    /** Note la licence lue dans les tags du fichier. */
    fun noterLicence(id: Long, licence: String) {
        if (licences[id] == licence) return
        licences[id] = licence
        ecrireCarte(LICENCES, licences)
        _version.update { it + 1 }
    }

    /** La source libre retenue pour le fichier, si une recherche l'a trouvée. */
    fun resultat(id: Long): ResultatLibre? = synchronized(this) { charger()[cle(id)]?.resultat }

    /** Vrai si la source du fichier a déjà été cherchée. */
    fun cherche(id: Long): Boolean = synchronized(this) { charger().containsKey(cle(id)) }

    /** Cherche la source du fichier si ce n'est pas déjà fait. */
    suspend fun recupererInfos(id: Long) {
        chercher(id)
    }

    /**
     * Cherche la source libre du fichier (une recherche déjà faite est reprise
     * sauf si [force]), la garde, puis en tire l'image en arrière-plan.
     */
    suspend fun chercher(id: Long, force: Boolean = false): ResultatLibre? {
        val cle = cle(id)
        if (!force) synchronized(this) { charger()[cle] }?.let { return it.resultat }
        val f = app.locaux.fiche(id) ?: return null
        val trouves = mutableListOf<ResultatLibre>()
        chercherLibres(id, f.artiste, f.titre.ifBlank { f.nom.substringBeforeLast('.') }, trouves)
        val r = SourcesLibres.retenir(trouves)
        synchronized(this) {
            charger()[cle] = Entree(r, System.currentTimeMillis() / 1000)
            runCatching { ecrire() }
        }
        _version.update { it + 1 }
        portee.launch { illustrerLibre(r, id) }
        return r
    }

    /**
     * L'image du fichier libre : celle tirée de sa source, sinon une vignette
     * dessinée à ses initiales ; null pour un fichier qui n'est pas libre.
     */
    fun jaquette(id: Long, artiste: String, titre: String): File? {
        val f = fichier(id)
        if (f.isFile) return f
        if (!estLibre(id)) return null
        val temp = File(dossier, nom(id) + ".jpg.tmp")
        val ok = runCatching {
            val image = VignetteLibre.dessiner(SourcesLibres.vignette(artiste, titre))
            FileOutputStream(temp).use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            temp.renameTo(f)
        }.getOrDefault(false)
        if (!ok) return null
        synchronized(this) {
            charger()[cle(id)]?.let { e -> charger()[cle(id)] = e.copy(origine = "vignette générée") }
            runCatching { ecrire() }
        }
        return f
    }

    /** La clé Jamendo saisie, s'il y en a une. */
    fun cleJamendo(): String? = app.clesLocales.cle(ServiceCle.JAMENDO)

    /** Attend le créneau de la source, pour en respecter le rythme. */
    internal suspend fun attendre(source: SourceLibre) {
        val l = limiteurs.getOrPut(source) { Limiteur(source.intervalleMs) }
        val d = l.reserver(System.currentTimeMillis())
        if (d > 0) delay(d)
    }

    /** Les pages de morceau liées au fichier (liens lus dans ses tags). */
    internal suspend fun liens(id: Long): List<String> {
        val f = app.locaux.fiche(id) ?: return emptyList()
        val provenance = runCatching { app.provenance.de(f) }.getOrNull() ?: return emptyList()
        return SourcesLibres.liensPage(*provenance.liens.toTypedArray())
    }

    /** Clé de garde : la clé audio du fichier, qui survit à un changement d'id. */
    internal fun cle(id: Long): String = app.locaux.fiche(id)?.cleAudio ?: "id:$id"

    internal fun nom(id: Long): String = "libre-" + java.lang.Long.toHexString(id)

    internal fun fichier(id: Long): File = File(dossier, nom(id) + ".jpg")

    /** Les entrées, lues une fois depuis le disque (appeler sous verrou). */
    internal fun charger(): MutableMap<String, Entree> =
        entrees ?: runCatching {
            Json.decodeFromString(SERIALISEUR, fichierEntrees.readText()).mapValuesTo(HashMap()) { it.value.entree() }
        }.getOrElse { HashMap() }.also { entrees = it }

    /** Écrit les entrées (fichier temporaire puis renommage ; appeler sous verrou). */
    internal fun ecrire() {
        val texte = Json.encodeToString(SERIALISEUR, charger().mapValues { Gardee.de(it.value) })
        val tmp = File(dossier, fichierEntrees.name + ".tmp")
        tmp.writeText(texte)
        if (!tmp.renameTo(fichierEntrees)) { fichierEntrees.delete(); tmp.renameTo(fichierEntrees) }
    }

    private fun lireCarte(nom: String): Map<Long, String> =
        prefs.getStringSet(nom, null).orEmpty().mapNotNull { ligne ->
            ligne.substringBefore('|').toLongOrNull()?.let { it to ligne.substringAfter('|') }
        }.toMap()

    private fun ecrireCarte(nom: String, carte: Map<Long, String>) {
        prefs.edit().putStringSet(nom, carte.map { (id, v) -> "$id|$v" }.toSet()).apply()
    }

    /** Forme gardée sur disque d'une [Entree]. */
    @Serializable
    private data class Gardee(
        val source: String? = null,
        val artiste: String = "",
        val titre: String = "",
        val licence: String? = null,
        val page: String? = null,
        val annee: Int? = null,
        val pochette: String? = null,
        val videoId: String? = null,
        val avatar: String? = null,
        val score: Double = 0.0,
        val le: Long = 0,
        val origine: String? = null,
    ) {
        fun entree(): Entree = Entree(
            SourceLibre.entries.find { it.code == source }?.let {
                ResultatLibre(it, artiste, titre, licence, page, annee, pochette, videoId, avatar, score)
            },
            le, origine,
        )

        companion object {
            fun de(e: Entree): Gardee {
                val r = e.resultat
                return Gardee(
                    r?.source?.code, r?.artiste.orEmpty(), r?.titre.orEmpty(), r?.licence, r?.page, r?.annee,
                    r?.pochette, r?.videoId, r?.avatar, r?.score ?: 0.0, e.le, e.origine,
                )
            }
        }
    }

    private companion object {
        const val MANUELS = "manuels"
        const val LICENCES = "licences"
        val SERIALISEUR = MapSerializer(String.serializer(), Gardee.serializer())
    }
}
