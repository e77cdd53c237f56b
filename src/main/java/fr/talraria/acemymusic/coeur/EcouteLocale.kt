package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding; they then take those defaults.
 */
@Serializable
data class EcouteLocale(
    /** File d'attente complète (avec l'ordre d'écoute, mêlé ou non). */
    val fichiers: List<FichierRepris>,
    /** Index du morceau en cours dans la file. */
    val courant: Int = 0,
    val positionMs: Long = 0,
    /** Nom lisible : « Tout Artist1 », « Album X », un titre… */
    val origine: String,
    val melange: Boolean = false,
    /** Date de dernière écoute. */
    val le: Long = 0,
) {
    val ids get() = fichiers.map { it.id }
    /**
     * Null rather than an exception when courant is outside the queue, e.g. an empty queue or
     * courant = -1.
     */
    val fichierCourant get() = fichiers.getOrNull(courant)
}
