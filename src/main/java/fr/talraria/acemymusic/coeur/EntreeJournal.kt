package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Entrée du journal : une transition d'un titre sortant vers un titre entrant.
 *
 * Les dérivations [causeEcart] et [rate] sont calculées sur l'entrée, jamais écrites.
 */
@Serializable
data class EntreeJournal(
    /** Horodatage de l'entrée. */
    val quand: Long,
    val sortant: TitreJournal? = null,
    val entrant: TitreJournal? = null,
    val mode: String = "",
    val style: String = "",
    val plan: PlanJournal = PlanJournal(),
    val reel: ReelJournal = ReelJournal(),
    /** Code de la cause de l'écart plan/réel, voir [CauseEcart]. null = non renseignée. */
    val cause: String? = null,
    val ecouteS: Double? = null,
    val issue: String? = null,
    /** Marque posée sur l'entrée. */
    val marque: Boolean = false,
) {
    /** Cause normalisée de l'écart plan/réel. */
    val causeEcart: CauseEcart? get() = CauseEcart.deCode(cause)
    /** Entrée jugée ratée selon [RegleRate]. */
    val rate: Boolean get() = RegleRate.est(this)
}
