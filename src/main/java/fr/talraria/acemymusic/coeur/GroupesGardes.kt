package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Groupes de [ParutionAcoustid] gardés, avec l'instant [le] où ils l'ont été. */
@Serializable
data class GroupesGardes(val le: Long, val groupes: List<ParutionAcoustid>)
