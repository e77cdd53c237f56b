package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un crédit : le [role] et le [nom] tels quels.
 *
 * [mbidArtiste] vaut null quand il n'est pas connu.
 */
@Serializable
data class Credit(
    val role: String,
    val nom: String,
    val mbidArtiste: String? = null
)
