/*
 * Serializable kinds of palier; each kind decides how a Palier's valeurs are read.
 */
package fr.talraria.acemymusic.coeur.humeur

import kotlinx.serialization.Serializable

@Serializable
enum class TypePalier {
    GENRE,

    GENRE_MOT,

    MOTS,

    LANGUE,

    ARTISTES,

    PAYS,

    MOTS_FRANCAIS
}
