package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.MaRadioProche

/**
 * Défilement de la playlist d'une ma Radio proche hors direct : les items viennent
 * des fichiers de la station, rejoués en rotation.
 */
class FilePlaylistProche(private val radios: RadiosApp) {

    /** Nom de la playlist ; `null` si la station est inconnue. */
    fun nom(stationId: String): String? =
        MaRadioProche.station(stationId)?.let { MaRadioProche.nomPlaylist(it) }

    /** Items à lire en mode playlist, obtenus par la rotation sur les fichiers de la station. */
    suspend fun suivants(stationId: String, rotation: suspend (
        ConfigMaRadio, String, Set<Long>,
    ) -> List<MediaItem>): List<MediaItem> {
        // Throws if the id does not normalise, while nom() below still receives the raw id.
        val s = MaRadio.normaliser(stationId)!!
        // Unknown stations get a fixed name.
        val prise = ConfigMaRadio(
            s, nom(stationId) ?: "Playlist proche (hors direct)",
        )
        // Files are looked up with the raw id; rotation gets the normalised one.
        val fichiers = MaRadioProche.fichiers(stationId)
        return rotation(prise, s, fichiers)
    }
}
