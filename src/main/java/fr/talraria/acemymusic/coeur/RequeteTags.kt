/*
 * Every field has a default, so callers can give any subset by name, and data-class equality
 * compares all five values.
 */
package fr.talraria.acemymusic.coeur

data class RequeteTags(
    val artiste: String? = null,
    val titre: String? = null,
    val album: String? = null,
    val duree: Double? = null,
    val empreinte: List<EmpreinteTags> = emptyList()
)
