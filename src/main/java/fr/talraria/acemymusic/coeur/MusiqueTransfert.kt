/*
 * Value record for one music item to transfer; artist and title default to empty, and modification
 * time to 0.
 */
package fr.talraria.acemymusic.coeur

data class MusiqueTransfert(
    val id: String,
    val cle: String,
    val nom: String,
    val artiste: String = "",
    val titre: String = "",
    val taille: Long,
    val duree: Long? = null,
    val sha256: String? = null,
    val modifie: Long = 0,
)
