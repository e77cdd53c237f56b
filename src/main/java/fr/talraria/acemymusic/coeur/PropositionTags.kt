/*
 * Holds one serializable tag proposal from a source, with its score, fields, cover, link and
 * optional extras, and derives a display name and a year-certainty flag.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from serialized input and then take those values.
 */
@Serializable
data class PropositionTags(
    val source: SourceTags,
    val id: String,
    val score: Int,
    val via: ViaTags,
    val champs: ChampsTags,
    val duree: Int?,
    val pochetteUrl: String?,
    val lien: String?,
    val effacer: Set<ChampTag> = emptySet(),
    val pochetteSecours: String? = null,
    val autreArtiste: Boolean = false,
    val alerte: String? = null,
    val identifiants: Identifiants = Identifiants.VIDE,
    val genres: List<String> = emptyList(),
) {
    /** Nom affiché : la source, sauf pour le nettoyage sans la version. */
    val nom: String
        get() = if (id == "nettoyage-sans-version") "Nettoyage, sans la version" else source.nom

    /**
     * Evaluated by AnneeOriginale.sure on every read; like nom, it has no backing field and is not
     * serialized.
     */
    val anneeSure: Boolean get() = AnneeOriginale.sure(this)
}
