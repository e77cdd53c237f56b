package fr.talraria.acemymusic.coeur.humeur

import kotlin.ranges.coerceAtLeast

/**
 * Résultat retenu pour une humeur : les titres trouvés, le genre élargi éventuel et le minimum
 * de titres attendu.
 */
data class RetenueHumeur(
    val titres: List<FicheHumeur>,
    /** Le genre élargi, ou null. */
    val elargi: String?,
    val minimum: Int
) {
    /**
     * Poor while titles fall short of minimum; a minimum of zero or less is never poor.
     */
    val pauvre: Boolean
        get() = titres.size < minimum

    /** Titres qui manquent encore pour atteindre le minimum (jamais négatif). */
    val manque: Int
        get() = (minimum - titres.size).coerceAtLeast(0)
}
