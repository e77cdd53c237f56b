package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * État de rangement d'un fichier. [ident] recueille la fiche lue ;
 * [essai] retient le moment d'un échec.
 */
@Serializable
data class EntreeRangement(
    val taille: Long,
    val modifie: Long,
    val nom: String,
    val ident: IdentificationFichier? = null,
    val essai: Long = 0
)
