package fr.talraria.acemymusic.coeur.importation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Liste importée/collée, enregistrée localement. [id] est l'empreinte stable
 *  (service + nom) qui la désigne. */
@Serializable
data class ListeEnregistree(
    val id: String,
    val nom: String,
    val service: String,
    @SerialName("importee_le") val importeeLe: Long,
    val titres: List<TitreListe>,
)
