package fr.talraria.acemymusic.coeur

/**
 * Le caractère sonore d'une piste : tempo, attaque et genres.
 */
data class ProfilSon(
    val bpm: Double? = null,
    val attaque: String? = null,
    val genres: List<String> = emptyList(),
)
