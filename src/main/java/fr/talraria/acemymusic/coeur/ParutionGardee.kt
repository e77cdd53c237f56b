package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Une parution mise de côté, avec l'instant où elle l'a été. */
@Serializable
data class ParutionGardee(
    /** Instant où la parution a été mise de côté. */
    val le: Long,
    val infos: AppartenanceEmpreinte.InfosParution,
)
