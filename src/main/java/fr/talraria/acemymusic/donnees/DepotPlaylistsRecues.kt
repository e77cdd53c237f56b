/*
 * Holds playlists received from other apps as a StateFlow loaded once from a JSON file in app
 * storage; each change is merged by PlaylistRecue.garder, published, then written to disk.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.PlaylistRecue
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Playlists reçues d'autres apps, retenues sur l'appareil dans un fichier JSON.
 *
 * **Garder retire la version précédente** via `PlaylistRecue.garder`, puis
 * réécrit le fichier en passant par un `.tmp` renommé.
 */
class DepotPlaylistsRecues private constructor(contexte: Context) {

    private val fichier = File(contexte.filesDir, "playlists-recues.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val ser = ListSerializer(PlaylistRecue.serializer())

    /**
     * A missing file, unreadable text or bad JSON all start with an empty list instead of
     * throwing.
     */
    private val _toutes = MutableStateFlow(
        runCatching { json.decodeFromString(ser, fichier.readText()) }.getOrDefault(emptyList())
    )

    val toutes: StateFlow<List<PlaylistRecue>> = _toutes.asStateFlow()

    fun de(cle: String): PlaylistRecue? = _toutes.value.find { PlaylistRecue.cle(it) == cle }

    /**
     * Synchronized so two concurrent calls cannot merge into the same old list and lose a change.
     * The flow is set before writing, so a failed write, dropped by runCatching, leaves memory
     * ahead of disk.
     */
    @Synchronized
    fun garder(p: PlaylistRecue) {
        val v = PlaylistRecue.garder(_toutes.value, p)
        _toutes.value = v
        runCatching {
            val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
            tmp.writeText(json.encodeToString(ser, v))
            tmp.renameTo(fichier)
        }
    }

    companion object {
        @Volatile private var instance: DepotPlaylistsRecues? = null
        fun de(c: Context) = instance ?: synchronized(this) {
            instance ?: DepotPlaylistsRecues(c.applicationContext).also { instance = it }
        }
    }
}
