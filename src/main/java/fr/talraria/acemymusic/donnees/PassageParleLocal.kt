package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.PassagesParles

/**
 * Résultat local de la détection des passages parlés d'un titre,
 * rangé via [PassagesParlesDao].
 */
data class PassageParleLocal(
    /** Clé audio du titre. */
    val cle: String,
    /** Version d'algorithme au moment du calcul (à jour dès 1). */
    val version: Int,
    /** Fin du passage parlé d'ouverture (null = aucun). */
    val finOuverture: Double? = null,
    /** Début du passage parlé de fermeture (null = aucun). */
    val debutFermeture: Double? = null,
    /** Moment du calcul. */
    val le: Long = 0,
) {
    /**
     * Rebuilt on each access from the two bounds only. version and le are not carried over.
     */
    val resultat: PassagesParles.Resultat
        get() = PassagesParles.Resultat(finOuverture, debutFermeture)

    /**
     * Any version from 1 upward counts as current.
     */
    val aJour: Boolean get() = version >= 1
}
