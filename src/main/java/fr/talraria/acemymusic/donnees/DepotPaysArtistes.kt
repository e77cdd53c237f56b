package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.PaysArtistes
import fr.talraria.acemymusic.reseau.ClientMusicBrainz

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Garde les pays d'origine des artistes, cherchés sur MusicBrainz, et bâtit la carte
 * peu à peu.
 *
 * Il les cherche à travers leur MBID quand il est connu, et par nom sinon. Un échec
 * n'est pas écrit et se retente au passage suivant.
 */
class DepotPaysArtistes(
    private val dossier: File,
    private val musicBrainz: ClientMusicBrainz,
    private val tagsConnus: DepotTagsConnus,
) {
    private val fichier = File(dossier, "pays-artistes.json")
    private val ser = MapSerializer(String.serializer(), String.serializer())
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read once at construction. A missing or unreadable file gives an empty map.
     */
    private val _connus = MutableStateFlow(lire())

    /** Clé d'artiste → code du pays, vide quand on sait qu'il n'y en a pas. */
    val connus: StateFlow<Map<String, String>> = _connus.asStateFlow()

    private fun lire(): Map<String, String> = runCatching {
        json.decodeFromString(ser, fichier.readText())
    }.getOrDefault(emptyMap())

    private fun garder(m: Map<String, String>) {
        runCatching {
            // The map is written to a temporary file, then renamed over the real one. A failed
            // write is swallowed, but the in-memory map is still updated.
            val tmp = File(dossier, "${fichier.name}.tmp")
            tmp.writeText(json.encodeToString(ser, m))
            tmp.renameTo(fichier)
        }
        _connus.value = m
    }

    /** Le pays connu d'un artiste, null s'il n'est pas connu. */
    fun de(artiste: String): String? = _connus.value[PaysArtistes.cle(artiste)]?.takeIf { it.isNotEmpty() }

    /** Ce qu'il reste à aller chercher, d'après les fiches de la bibliothèque. */
    fun aChercher(fiches: List<FicheBiblio>, fichiers: Map<Long, FichierIndexe>): List<PaysArtistes.AChercher> =
        PaysArtistes.aChercher(
            fiches,
            { id ->
                // Le MBID posé sur le fichier indexé d'abord, celui des tags connus à défaut.
                fichiers[id]?.ids()?.get(Identifiant.MB_ARTIST)
                    ?: tagsConnus.de(id)?.identifiants?.get(Identifiant.MB_ARTIST.nom)?.firstOrNull()
            },
            _connus.value,
        )

    /** Va chercher chaque artiste proposé. Rend le nombre de pays appris. Une requête
     *  se perd, l'artiste repart au prochain passage sans qu'on s'obstine. */
    suspend fun completer(l: List<PaysArtistes.AChercher>, progression: (fait: Int) -> Unit = {}): Int =
        withContext(Dispatchers.IO) {
            var map = _connus.value
            var appris = 0
            l.forEachIndexed { i, a ->
                progression(i)
                // Le MBID quand on l'a, le nom sinon.
                val chemin = a.mbid?.let { PaysArtistes.urlArtiste(it) }
                // The MBID lookup is preferred. Whether chemin is set also picks the parser below.
                val url = chemin ?: PaysArtistes.urlRecherche(a.nom)
                // An exception or a non-ok response skips the artist without recording anything,
                // so it is asked again next pass.
                val rep = runCatching { musicBrainz.get(url) }.getOrNull()?.takeIf { it.ok } ?: return@forEachIndexed
                val pays = if (chemin != null) PaysArtistes.lireArtiste(rep.corps)
                    else PaysArtistes.lireRecherche(rep.corps, a.nom)
                // Null : rien dit, on retente. Vide : dit qu'il n'y en a pas, on ne le redemande plus.
                pays?.let {
                    // Saved every tenth index (i = 9, 19, 29…), but only when that artist got an
                    // answer.
                    map = map + (a.cle to it)
                    // Only real countries count as learned, not empty ones.
                    if (it.isNotEmpty()) appris++
                    if (i % 10 == 9) garder(map)
                }
            }
            // The final save runs even when nothing was learned.
            progression(l.size)
            garder(map)
            appris
        }
}
