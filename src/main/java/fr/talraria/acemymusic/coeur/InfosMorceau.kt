package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Infos d’un morceau. Seul `mbid` est obligatoire au décodage ; les autres champs
 * ont une valeur par défaut (null, ou liste vide pour `credits`).
 */
@Serializable
data class InfosMorceau(
    val mbid: String,
    val release: String? = null,
    val releaseGroup: String? = null,
    val album: String? = null,
    val annee: Int? = null,
    val dureeS: Int? = null,
    val isrc: String? = null,
    val score: Int? = null,
    val label: String? = null,
    val pays: String? = null,
    val credits: List<Credit> = emptyList(),
    val typeParution: String? = null,
    val artisteMb: String? = null,
    val titreMb: String? = null
)
