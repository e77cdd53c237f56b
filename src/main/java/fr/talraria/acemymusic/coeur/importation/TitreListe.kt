package fr.talraria.acemymusic.coeur.importation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes; an empty titre marks the track
 * as not found.
 */
@Serializable
data class TitreListe(
    val artiste: String = "",
    val titre: String = "",
    val album: String? = null,
    @SerialName("duree_ms") val dureeMs: Long? = null,
    val isrc: String? = null,
    @SerialName("id_video") val idVideo: String? = null,
    @SerialName("ajoute_le") val ajouteLe: String? = null,
) {
    /** `true` quand la piste n'a pas pu être trouvée (titre vide). */
    val introuvable: Boolean get() = titre.isEmpty()
}
