package fr.talraria.acemymusic.coeur.duree

import kotlinx.serialization.Serializable

/**
 * Un morceau dont l'écart signalé a été jugé acceptable par l'utilisateur
 * (« Ignorer »). Ancré sur l'empreinte du fichier ([id], [taille], [modifie]),
 * comme [EntreeDuree].
 */
@Serializable
data class DureeIgnoree(
    val id: Long,
    val taille: Long,
    val modifie: Long,
    val cleAudio: String? = null,
)
