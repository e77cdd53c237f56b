package fr.talraria.acemymusic.coeur

/**
 * Référence canonique résolue pour un titre.
 */
data class ReferenceTitre(
    val titre: String,
    /** Mention de version, null si aucune. */
    val version: String? = null,
    /** Famille de version, null si inconnue. */
    val famille: String? = null,
    val dureeS: Int? = null,
    /** Année de sortie connue, null si inconnue. */
    val annee: Int? = null,
    val type: String? = null,
    /** Provenance de la référence. Défaut MusicBrainz. */
    val source: String = "MusicBrainz",
    /** MusicBrainz Recording ID. */
    val mbid: String? = null,
    /** Référence Discogs, null si inconnue. */
    val discogs: String? = null,
    /** Nom du groupe canonique, null si inconnu. */
    val groupe: String? = null,
) {
    /** Libellé propre, version comprise entre parenthèses, sans le groupe. */
    val libelle: String get() = titre + (version?.let { " ($it)" } ?: "")
}
