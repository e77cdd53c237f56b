package fr.talraria.acemymusic.coeur

/**
 * Détection de la **parole** : un contenu parlé (podcast, livre audio, conférence…) est reconnu
 * par son genre, **ou** par une durée anormalement longue.
 */
object Parole {
    /** Durée (en secondes) au-delà de laquelle un morceau est tenu pour de la parole. */
    const val DUREE_S = 900.0

    /** Motif des genres parlés. */
    const val GENRES_MOTIF = "(?i)(podcast|livre audio|audiobook|audio book|speech|spoken|talk|émission|emission|chronique|interview|conférence|conference)"

    /**
     * On the JVM, (?i) folds only ASCII case. (?u) lets "ÉMISSION" match. containsMatchIn accepts
     * substrings such as "Spoken Word".
     */
    private val GENRES = Regex("(?u)$GENRES_MOTIF")

    /** Genre parlé OU durée supérieure à [DUREE_S]. */
    fun parle(genre: String?, dureeS: Double?): Boolean =
        (genre != null && genre.isNotBlank() && GENRES.containsMatchIn(genre)) || (dureeS != null && dureeS > DUREE_S)
}
