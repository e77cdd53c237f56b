package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Trace d'une écriture faite par l'app : ce qui a changé, les empreintes
 * d'avant/après et la copie de secours.
 */
@Serializable
data class EcritureFaite(
    val id: Long,
    val nom: String,
    val nature: String,
    val le: Long,
    val secours: String,
    /** Empreinte du fichier avant l'écriture. */
    val empreinteAvant: String,
    /** Empreinte du fichier après l'écriture. */
    val empreinteApres: String,
    val changements: List<String> = emptyList(),
    val sources: String = "",
    val cleAvant: String = "",
    val cleApres: String = "",
)
