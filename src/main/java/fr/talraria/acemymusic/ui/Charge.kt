package fr.talraria.acemymusic.ui

/** État de chargement explicite : en cours, prêt ou en échec. */
sealed interface Charge<out T> {
    /** Chargement en cours. */
    data object EnCours : Charge<Nothing>

    /** Données prêtes. */
    data class Pret<T>(
        val valeur: T,
    ) : Charge<T>

    /** Chargement en échec, avec son message. */
    data class Echec(
        val message: String,
    ) : Charge<Nothing>
}
