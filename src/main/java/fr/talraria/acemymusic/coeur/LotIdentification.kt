package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Lot persistant d'identification, traité par tranches.
 *
 * `total` = nombre d'ids distincts à la création.
 * `restants` = ids encore à traiter.
 */
@Serializable
data class LotIdentification(
    val serie: Long,
    val restants: List<Long>,
    val total: Int,
    val identifies: Int = 0,
    val averifier: Int = 0,
) {
    /**
     * Example: total 250 with 130 left gives 120 done. A stored list longer than total reads as 0,
     * never negative.
     */
    val traites: Int get() = (total - restants.size).coerceAtLeast(0)
    val fini: Boolean get() = restants.isEmpty()

    /** Prochaine tranche : au plus 100 morceaux. */
    fun tranche(): List<Long> = restants.take(100)

    /** État après une tranche traitée. */
    fun apres(tranche: Collection<Long>, identifies: Int, averifier: Int) = copy(
        restants = restants - tranche.toSet(),
        identifies = this.identifies + identifies,
        averifier = this.averifier + averifier,
    )

    companion object {
        fun nouveau(serie: Long, ids: List<Long>): LotIdentification {
            // Duplicates are dropped so that total agrees with apres, which removes every copy of
            // an id in one step.
            val distincts = ids.distinct()
            return LotIdentification(serie, restants = distincts, total = distincts.size)
        }
    }
}
