package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Analyse de tempo d'une piste, sérialisable : le BPM détecté et le signal qui a servi à le
 * calculer.
 */
@Serializable
public data class AnalyseTempo(
  /** BPM estimé, null si l'analyse n'a pas abouti. */
  val bpm: Double?,
  /** Confiance de l'estimation. */
  val confiance: Double = 0.0,
  /** Algorithme utilisé, pour tracer ce qui a produit le résultat. */
  val algo: String,
  /** Le signal de rythme qui a servi à l'analyse. */
  val extrait: List<Double>,
  /** Instant de l'analyse. */
  val le: Long,
)
