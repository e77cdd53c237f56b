/*
 * Serializable kind of an exported resource, written in JSON as "table" or "fichier".
 */
package fr.talraria.contrat.mymusic1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NatureRessource {
    @SerialName("table") TABLE,

    @SerialName("fichier") FICHIER,
}
