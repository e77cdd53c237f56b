package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Une parution (release MusicBrainz) contenant l'enregistrement reconnu. */
@Serializable
data class ParutionAcoustid(
    val mbid: String,
    val titre: String,
    val type: String = "",
    val annee: Int? = null,
    val pays: String? = null,
    val date: String = "",
    val officielle: Boolean = true,
    val groupe: Boolean = false,
    val numero: String? = null,
    val disque: Int? = null,
    val pisteMbid: String? = null,
    val groupeMbid: String? = null,
    // Types secondaires du groupe de parution MusicBrainz.
    val secondaires: List<String> = emptyList(),
    // true si la parution est une compilation « Various Artists » (V/A).
    val va: Boolean = false,
)
