package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Résultat de l'identification d'un fichier : artiste, titre, année éventuelle,
 * source de rangement qui l'a identifié et score de confiance.
 */
@Serializable
data class IdentificationFichier(
    val artiste: String,
    val titre: String,
    val annee: Int?,
    val source: SourceRangement,
    val score: Double,
)
