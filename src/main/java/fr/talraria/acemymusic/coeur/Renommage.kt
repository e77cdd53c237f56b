package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Un renommage enregistré : l'ancien nom, le nouveau et sa date. */
@Serializable
data class Renommage(
    val id: Long,
    val ancien: String,
    val nouveau: String,
    val le: Long,
    /** 0 = hors série ; sinon l'id de la série. */
    val serie: Long = 0L,
)
