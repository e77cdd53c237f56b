package fr.talraria.acemymusic.coeur

/**
 * Décision (pure, testable) sur ce qu'il faut montrer à l'ouverture de l'écran « Quoi de neuf ».
 */
sealed interface DecisionQuoiDeNeuf {
    /** Afficher le dialogue avec ces versions/points ; [verifier] = points à vérifier sur l'appli. */
    data class Annoncer(
        val versions: List<VersionNouveautes>,
        val points: List<PointNouveaute>,
        val verifier: List<String> = emptyList(),
    ) : DecisionQuoiDeNeuf

    /** Rien à afficher. */
    data object Rien : DecisionQuoiDeNeuf

    /** Premier lancement : rien à annoncer. */
    data object PremierLancement : DecisionQuoiDeNeuf
}
