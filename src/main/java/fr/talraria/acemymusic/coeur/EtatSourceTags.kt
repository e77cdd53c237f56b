package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * État d'une source de tags.
 * - disponible : la source est disponible.
 * - n : nombre associé à cette source (0 par défaut).
 * - message : détail éventuel (vide par défaut).
 */
@Serializable
data class EtatSourceTags(
    val source: SourceTags,
    val disponible: Boolean,
    val message: String = "",
    val n: Int = 0,
)
