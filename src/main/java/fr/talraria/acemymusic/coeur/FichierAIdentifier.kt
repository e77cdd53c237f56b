package fr.talraria.acemymusic.coeur

/**
 * Un fichier jugé propre à corriger, et pourquoi.
 */
data class FichierAIdentifier(
    val id: Long,
    val raisons: Set<RaisonFichierAIdentifier>,
    val vu: Long,
) {
    /** Gravité de la proposition : somme des gravités de ses raisons. */
    val gravite: Int get() = raisons.sumOf { it.gravite }
}
