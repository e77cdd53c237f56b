package fr.talraria.acemymusic.coeur.menage

import kotlinx.serialization.Serializable

/**
 * État d'un lot d'écriture tag **en cours**, persisté pour reprendre exactement
 * (même batch, à la même tranche).
 *
 * `serie` identifie le lot. `restants` est la part du lancement **d'origine** dont la tranche en
 * cours n'est **pas encore committée** : à la reprise on relance ces morceaux.
 */
@Serializable
data class LotEnCours(val serie: Long, val type: String, val restants: List<Long>, val total: Int) {
    /**
     * Kept in the companion so slicing code can read the slice size without a LotEnCours instance.
     */
    companion object {
        /** Taille d'une tranche. */
        const val TAILLE_TRANCHE = 100
    }
}
