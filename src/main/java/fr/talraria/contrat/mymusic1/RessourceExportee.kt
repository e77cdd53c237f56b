package fr.talraria.contrat.mymusic1

import kotlinx.serialization.Serializable

/** Une ressource distribuée, vue par « où la trouver et comment la vérifier ». */
@Serializable
data class RessourceExportee(
    /** Nature de la ressource. */
    val nature: NatureRessource,

    /** Nom de la ressource. */
    val nom: String,

    /** Taille du fichier. */
    val taille: Long,

    /** Empreinte SHA-256 du fichier. */
    val sha256: String,

    /** Nombre de lignes, pour les ressources tabulaires ; `null` sinon ou si inconnu. */
    val lignes: Long? = null,
)
