package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.MediaStore
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.TypeFichier
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Corrections manuelles « long / morceau » et seuil de durée, stockés dans les préférences
 * locales (SharedPreferences), et classement des fichiers locaux : voir [TypeFichier.classer].
 */
class DepotTypesFichiers(
    private val contexte: Context,
    private val scope: CoroutineScope,
) {
    private val app get() = contexte.applicationContext as RadiosApp
    private val prefs = contexte.getSharedPreferences("types-fichiers", Context.MODE_PRIVATE)

    private fun lireManuels(): Map<Long, String> = buildMap {
        for ((cle, valeur) in prefs.all) {
            // removePrefix leaves keys without "m" unchanged, so the startsWith test below is
            // still needed. "seuil_s" is skipped because it is not a number.
            val id = cle.removePrefix("m").toLongOrNull() ?: continue
            if (cle.startsWith("m") && (valeur == "long" || valeur == "morceau")) put(id, valeur as String)
        }
    }

    private val _manuels = MutableStateFlow(lireManuels())
    /** Corrections manuelles : identifiant → "long" | "morceau". */
    val manuels: StateFlow<Map<Long, String>> = _manuels.asStateFlow()

    /**
     * The default of 900 s (15 minutes) goes through the same validation as a stored value.
     */
    private val _seuilS = MutableStateFlow(TypeFichier.seuilValide(prefs.getInt("seuil_s", 900)))
    /** Seuil de durée (s) utilisé par le classement. */
    val seuilS: StateFlow<Int> = _seuilS.asStateFlow()

    /** Incrémenté à chaque changement d'une entrée du classement (correction, seuil, genres). */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    // Genres MediaStore par identifiant (API 30+), relus quand les fichiers locaux changent.
    @Volatile
    private var genres: Map<Long, String> = emptyMap()

    @Volatile
    private var genresDe: Long = Long.MIN_VALUE

    /** (Re)lit les genres MediaStore quand la signature des fichiers locaux a changé (Android 11+). */
    private fun relireGenres(signature: Long) {
        // The signature is recorded before the read. A repeat call with the same signature starts
        // no second query, and a failed query is not retried until the signature changes.
        if (signature == genresDe || Build.VERSION.SDK_INT < 30) return
        genresDe = signature
        scope.launch(Dispatchers.IO) {
            val lu = runCatching {
                buildMap {
                    contexte.contentResolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.GENRE),
                        "${MediaStore.Audio.Media.GENRE} IS NOT NULL",
                        null, null,
                    )?.use { c ->
                        while (c.moveToNext()) {
                            // Blank genres are skipped, so genreDe gives null rather than an empty
                            // string.
                            val g = c.getString(1)?.takeIf { it.isNotBlank() } ?: continue
                            put(c.getLong(0), g)
                        }
                    }
                }
            }.getOrNull() ?: return@launch
            // Only a real change bumps the version. The new map instance also breaks the identity
            // check in verdicts().
            if (lu != genres) { genres = lu; _version.update { it + 1 } }
        }
    }

    /** Genre MediaStore du morceau `id` (null avant Android 11 ou s'il n'en a pas). */
    fun genreDe(id: Long): String? = genres[id]

    @Volatile
    private var cle: List<Any>? = null
    @Volatile
    private var cache: Map<Long, TypeFichier.Verdict> = emptyMap()
    @Volatile
    private var longsCache: Set<Long> = emptySet()

    /**
     * Garde par fichier : le dernier verdict et les entrées qui l'ont produit, pour ne
     * reclasser que les fichiers dont une entrée a changé.
     */
    private class Garde(
        val f: FichierIndexe,
        val genre: String?,
        val manuel: String?,
        val seuil: Int,
        val v: TypeFichier.Verdict,
    )

    private val gardes = ConcurrentHashMap<Long, Garde>()

    /** Verdict pour tous les fichiers locaux (recalculé quand une entrée change). */
    fun verdicts(): Map<Long, TypeFichier.Verdict> {
        // La clé du cache compte toutes les entrées du classement : fiches, corrections,
        // seuil et genres.
        val fiches = app.locaux.fiches.value
        // The read is asynchronous, so this pass uses the current genres. New genres arrive later
        // and bump the version.
        relireGenres(app.locaux.signatureFichiers())
        // Snapshot of the volatile field, which the IO coroutine may replace, so the key and the
        // verdicts use the same map.
        val genres = genres
        val cle = listOf(fiches, _manuels.value, _seuilS.value, genres)
        // Fiches, corrections and genres are compared by identity, the threshold by value. Every
        // update replaces the map, so a new instance invalidates the cache even when its content
        // is equal.
        cache.takeIf { this.cle?.let { k -> k[0] === cle[0] && k[1] === cle[1] && k[2] == cle[2] && k[3] === cle[3] } == true }?.let { return it }
        val calcul = fiches.mapValues { (id, f) -> verdictGarde(f, genres[id]) }
        // On ne garde en mémoire les gardes que des fichiers encore présents.
        gardes.keys.retainAll(fiches.keys)
        cache = calcul
        longsCache = calcul.filterValues { it.long }.keys
        // The key is written last, so a matching key is only set once its cache and long set are
        // stored.
        this.cle = cle
        return calcul
    }

    private fun verdict(f: FichierIndexe, genre: String?): TypeFichier.Verdict =
        TypeFichier.classer(
            f.biblio(),
            genre,
            f.dossier,
            _manuels.value[f.id],
            _seuilS.value,
        )

    /** Verdict d'un fichier, depuis la garde s'il est inchangé (mêmes entrées = même verdict). */
    private fun verdictGarde(f: FichierIndexe, genre: String?): TypeFichier.Verdict {
        val manuel = _manuels.value[f.id]
        val seuil = _seuilS.value
        gardes[f.id]?.takeIf { it.f == f && it.genre == genre && it.manuel == manuel && it.seuil == seuil }
            ?.let { return it.v }
        return verdict(f, genre).also { gardes[f.id] = Garde(f, genre, manuel, seuil, it) }
    }

    /** Le cache, s'il est à jour AVEC les entrées courantes (même invalidation que [verdicts]). */
    private fun aJour(): Map<Long, TypeFichier.Verdict>? {
        val k = cle ?: return null
        // When the cache is stale, null makes verdict(id) classify just this file.
        return cache.takeIf { k[0] === app.locaux.fiches.value && k[1] === _manuels.value && k[2] == _seuilS.value && k[3] === genres }
    }

    /** Fichiers dont le verdict est « long ». */
    fun longs(): Set<Long> { verdicts(); return longsCache }

    /** Fichiers dont le verdict a la raison « enregistrement ». */
    fun enregistrements(): Set<Long> =
        verdicts().filterValues { "enregistrement" in it.raisons }.keys

    /** Fichier long ? (false si ce fichier est inconnu). */
    fun estLong(id: Long): Boolean = verdict(id)?.long == true

    /** Verdict d'un fichier unique. */
    fun verdict(id: Long): TypeFichier.Verdict? =
        aJour()?.get(id) ?: app.locaux.fiche(id)?.let { verdictGarde(it, genres[id]) }

    /** Corrige le type d'un fichier (long/morceau) ou, valeur null, retire la correction. */
    fun corriger(id: Long, type: String?) {
        // apply() writes to disk asynchronously. The in-memory flow below is updated at once.
        prefs.edit().apply { if (type == null) remove("m$id") else putString("m$id", type) }.apply()
        _manuels.update { if (type == null) it - id else it + (id to type) }
        _version.update { it + 1 }
    }

    /** Change le seuil et relance le classement. */
    fun changerSeuil(s: Int) {
        val valide = TypeFichier.seuilValide(s)
        prefs.edit().putInt("seuil_s", valide).apply()
        _seuilS.value = valide
        _version.update { it + 1 }
    }
}
