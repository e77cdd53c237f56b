package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Analyse en cache d'un morceau.
 *
 * `taille` et `modifie` identifient le fichier analysé. `v` est la version de
 * l'analyse : absente, elle est décodée en 2.
 */
@Serializable
data class AnalyseMorceau(
    val taille: Long,
    val modifie: Long,
    val v: Int = 2,
    /** Début utile du morceau. */
    val debut: Double = 0.0,
    /** Fin utile du morceau ; `null` si inconnue. */
    val fin: Double? = null,
    /** Durée du morceau ; `null` si inconnue. */
    val duree: Double? = null,
    /** Tempo mesuré ; `null` si inconnu. */
    val bpm: Double? = null,
    /** Fin de l'intro ; `null` si inconnue. */
    val finIntro: Double? = null,
    /** Début de l'outro ; `null` si inconnu. */
    val debutOutro: Double? = null,
    /** Énergie du début du morceau ; `null` si inconnue. */
    val energieDebut: Double? = null,
    /** Énergie de la fin du morceau ; `null` si inconnue. */
    val energieFin: Double? = null,
    /** Premier temps musical du morceau ; `null` si inconnu. */
    val premierTemps: Double? = null,
)
