package fr.talraria.acemymusic.coeur

/** Décision de sûreté d'un fichier. */
data class Surete(
    val niveau: Niveau,
    /** Format détecté, ou null. */
    val format: String?,
    /** Phrase d'explication, en français. */
    val raison: String,
    /** Champs de tags concernés. */
    val champs: Set<ChampTag> = emptySet(),
    /** Présence d'une pochette. */
    val pochette: Boolean = false
) {
    /** Vrai quand le niveau est SURE. */
    val sure: Boolean get() = niveau == Niveau.SURE

    /**
     * Only two levels, so any level other than SURE makes `sure` false.
     */
    enum class Niveau { SURE, LECTURE_SEULE }
}
