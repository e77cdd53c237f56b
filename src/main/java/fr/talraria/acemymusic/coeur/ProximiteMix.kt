package fr.talraria.acemymusic.coeur

import kotlin.math.abs

/**
 *  Mesure la proximité entre un son et une cible de mix.
 *
 *  Chaque signal connu (tempo, attaque, genres) donne une proximité 0..1 ; ceux que le profil ne
 *  renseigne pas sont simplement écartés, et sans aucun signal le poids vaut [NEUTRE].
 */
object ProximiteMix {

    /** Poids distribué à un son dont aucun signal utile ne s'est prononcé. */
    const val NEUTRE = 1.0

    /** Écart de tempo (en BPM) au-delà duquel la proximité de tempo s'annule. */
    const val ECART_BPM_MAX = 60.0

    /** Énergie supposée d'une attaque franche. */
    private const val ENERGIE_FRANCHE = 0.8

    /** Énergie supposée d'une attaque douce. */
    private const val ENERGIE_DOUCE = 0.3

    /** Familles de genres, cherchées comme sous-chaînes des genres du son. */
    private val GENRES_ENERGIQUES = listOf(
        "metal", "punk", "hardcore", "hard rock", "drum and bass", "techno", "dance",
        "", "trance", "", "", "rock", "electro", "house",
        "funk", "disco", "pop",
    )
    private val GENRES_CALMES = listOf(
        "ambient", "classique", "classical", "new age", "chill", "lounge", "acoustic",
        "acoustique", "folk", "jazz", "blues", "soul", "bossa", "piano", "downtempo",
        "easy listening", "instrumental",
    )

    /** Énergie lue dans les genres : mi-chemin s'ils se contredisent, rien si aucun ne parle. */
    fun energieDesGenres(genres: List<String>): Double? {
        val bas = genres.map { it.lowercase() }
        val energique = bas.any { g -> GENRES_ENERGIQUES.any { g.contains(it) } }
        val calme = bas.any { g -> GENRES_CALMES.any { g.contains(it) } }
        return when {
            energique && calme -> 0.5
            energique -> ENERGIE_FRANCHE
            calme -> 0.25
            else -> null
        }
    }

    /**
     *  Le poids 0..1 du son face à la cible : moyenne des proximités de tempo, d'attaque et de genres
     *  connues, [NEUTRE] si aucune.
     */
    fun poids(cible: CibleMix, profil: ProfilSon): Double {
        val scores = listOfNotNull(
            profil.bpm?.takeIf { it > 0 }?.let { sans((it - cible.bpm) / ECART_BPM_MAX) },
            when (profil.attaque) {
                "" -> ENERGIE_FRANCHE
                "" -> ENERGIE_DOUCE
                else -> null
            }?.let { proche(cible.energie, it) },
            energieDesGenres(profil.genres)?.let { proche(cible.energie, it) },
        )
        return if (scores.isEmpty()) NEUTRE else scores.average()
    }

    /** Proximité = 1 − écart, saturée à 0 au-delà d'un écart de 1. */
    private fun sans(ecart: Double): Double = 1.0 - minOf(1.0, abs(ecart))

    private fun proche(visee: Double, energie: Double): Double = sans(visee - energie)
}
