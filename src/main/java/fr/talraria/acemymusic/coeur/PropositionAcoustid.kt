package fr.talraria.acemymusic.coeur

import kotlin.math.round
import kotlinx.serialization.Serializable

/**
 * Une proposition d'identification issue d'AcoustID.
 */
@Serializable
data class PropositionAcoustid(
    /** MBID d'origine — servira à l'écriture des tags. */
    val mbid: String,

    val titre: String,

    /** Un ou plusieurs artistes. */
    val artistes: List<String>,

    val album: String? = null,
    val annee: Int? = null,

    /** Score de confiance AcoustID ∈ [0.0, 1.0]. */
    val score: Double,

    /** ID AcoustID opaque ; vide par défaut. */
    val acoustid: String = "",

    /** Durée (null si inconnue). */
    val duree: Int? = null,

    /** Parutions connues (la première = origine). */
    val parutions: List<ParutionAcoustid> = emptyList(),

    /** Nombre total de parutions (par défaut, la taille de [parutions]). */
    val parutionsTotal: Int = parutions.size,

    val sources: Int? = null,

    /** Part communautaire ; 1.0 par défaut. */
    val part: Double = 1.0,

    /** `true` si la proposition est reléguée aux extrémités. */
    val relegue: Boolean = false,

    /** Source / solidité du score pour l'affichage. */
    val precision: String = "",

    /** Attribution AcoustID à afficher. */
    val credit: String = "",

    /** Type de rang ; 0 par défaut. */
    val rangType: Int = 0,

    /** MBIDs artistes parallèles (alignés sur artistes), si disponible. */
    val artistesMbid: List<String> = emptyList(),

    /** Désambiguïsation MusicBrainz de l'enregistrement ; vide sans elle. */
    val desambiguation: String = "",

    /** Artistes recollés par leurs jointures, tels que crédités. */
    val artisteAffiche: String = "",

    ) {
    /**
     * This is null when parutions is empty. Otherwise it is always the first parution.
     */
    val origine: ParutionAcoustid? get() = parutions.firstOrNull()
    /** Artiste(s) unis par ` & ` (collab/featuring). */
    val artiste: String get() = artistes.joinToString(" & ")
    /**
     * Scales the score to a whole percentage for the tags. For example, 0.876 becomes 87.6 and
     * then 88. kotlin.math.round breaks ties toward the even integer, so 0.125 gives 12. The clamp
     * caps out-of-range scores, so 1.2 gives 100 and -0.1 gives 0. versTags and versEmpreinteTags
     * both use this value.
     */
    val score100: Int get() = round(score * 100).toInt().coerceIn(0, 100)

    /** Conversion vers le contrat partagé du rangement. */
    fun versRangement(): IdentificationFichier =
        IdentificationFichier(artiste, titre, annee, SourceRangement.ACOUSTID, score)

    /** Conversion vers l'enregistrement d'identification (tags) : mbid et score sur 100. */
    fun versTags(): Pair<String, Int> = mbid to score100

    /** Conversion vers l'empreinte (mbid, score, titre, artiste, durée) pour réécrire les tags. */
    fun versEmpreinteTags(): EmpreinteTags =
        EmpreinteTags(mbid, score100, titre, artiste, duree)
}
