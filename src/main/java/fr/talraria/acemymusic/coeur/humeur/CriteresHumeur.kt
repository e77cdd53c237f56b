package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.HumeurMix
import kotlinx.serialization.Serializable

/**
 * Critères décrits par une humeur. Tous les critères sont optionnels.
 */
@Serializable
data class CriteresHumeur(
    /** Paliers retenus sur l'axe thématique. */
    val theme: List<Palier> = emptyList(),
    /** true = le thème doit comporter TOUS les paliers de `theme`,
     * false = OU (au moins un). */
    val themeCumul: Boolean = false,
    /** Le thème s'apprécie au niveau de l'artiste. */
    val themeParArtiste: Boolean = false,
    /** Musiques au tempo marqué nécessaires. */
    val tempoRequis: Boolean = false,
    val genresInclus: List<String> = emptyList(),
    val genresExclus: List<String> = emptyList(),
    val decennies: List<Int> = emptyList(),
    val bpmMin: Double? = null,
    val bpmMax: Double? = null,
    val ambiance: HumeurMix? = null,
    val sonieMaxLufs: Double? = null,
    /** Ajoutés depuis moins de N jours. */
    val ajoutesDepuisJours: Int? = null,
    /** Sorties récentes seulement. */
    val sortiesRecentes: Boolean = false,
    /** Pistes aimées seulement. */
    val aimesSeulement: Boolean = false,
    /** Pistes aimées ou parmi les plus écoutées seulement. */
    val aimesOuPlusEcoutes: Boolean = false,
    /** Pistes non écoutées depuis au moins N jours. */
    val nonEcoutesDepuisJours: Int? = null,
)
