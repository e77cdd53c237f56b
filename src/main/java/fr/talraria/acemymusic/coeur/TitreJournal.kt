package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Un morceau tel que le journal des enchaînements le note. */
@Serializable
data class TitreJournal(
    val id: String = "",
    val artiste: String = "",
    val titre: String = "",
    val dureeMs: Long = 0,
    /** Clé audio du fichier, vide si inconnue. */
    val cle: String = "",
)
