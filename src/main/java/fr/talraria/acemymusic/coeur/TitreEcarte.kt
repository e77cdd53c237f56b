package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Un titre écarté par l'utilisateur ; [le] : instant de l'écart (secondes), null si inconnu. */
@Serializable
data class TitreEcarte(val artiste: String, val titre: String, val le: Long? = null)
