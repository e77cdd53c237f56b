/*
 * Converts loudness tags into absolute LUFS values and computes the gain that brings a track to a
 * target. The target and the boost ceiling are clamped into slider ranges, and defaults replace
 * null or NaN. A ramp moves the applied gain gradually, and helpers convert between power and
 * LUFS.
 */
package fr.talraria.acemymusic.coeur

import kotlin.math.log10
import kotlin.math.pow

/**
 * Sonie des morceaux et gain à appliquer pour les aligner sur une cible.
 *
 * Les tags ReplayGain sont relatifs à −18 LUFS, les tags R128 à −23 LUFS ;
 * les deux sont ramenés à une sonie absolue en LUFS.
 */
object Sonie {
	/** Bornes du curseur de cible, en LUFS. */
	const val CIBLE_MAX = -10.0
	const val CIBLE_MIN = -20.0
	const val CIBLE_DEFAUT = -14.0

	/** Atténuation maximale, en dB. */
	const val BORNE_DB = 9.0

	/** Bornes du plafond d'amplification, en dB. */
	const val PLAFOND_BOOST_DEFAUT = 12.0
	const val PLAFOND_BOOST_MAX = 18.0
	const val PLAFOND_BOOST_MIN = 0.0

	const val FENETRE_S = 30.0
	const val MEMOIRE_MAX = 500
	const val MIN_ESTIMATION_S = 5.0
	/** Vitesse de la rampe, en dB par seconde. */
	const val PENTE_DB_S = 0.5
	const val PORTE_RELATIVE = -10.0
	const val PORTE_SILENCE = -50.0
	const val REFERENCE_REPLAYGAIN = -18.0
	const val REFERENCE_R128 = -23.0
	const val SONIE_SONS_TRANSITION = -15.0

	fun cibleBornee(c: Double?): Double =
		if (c == null || c.isNaN()) CIBLE_DEFAUT else c.coerceIn(CIBLE_MIN, CIBLE_MAX)

	fun plafondBorne(p: Double?): Double =
		if (p == null || p.isNaN()) PLAFOND_BOOST_DEFAUT else p.coerceIn(PLAFOND_BOOST_MIN, PLAFOND_BOOST_MAX)

	/** Gain appliqué au morceau : écart à la cible, borné entre −[BORNE_DB]
	 * et le plafond d'amplification. Sonie inconnue → aucun gain. */
	fun gainDb(sonie: Double?, cible: Double = CIBLE_DEFAUT, plafondBoost: Double = BORNE_DB): Double {
		// Missing or non-finite loudness yields no gain instead of carrying NaN into the clamp.
		if (sonie == null || sonie.isNaN() || sonie.isInfinite()) return 0.0
		val c = cibleBornee(cible)
		// With target −14 and loudness −30 the raw gain is +16, clamped to 9 by the default
		// plafondBoost, which equals BORNE_DB. Loudness −5 gives exactly −9.
		return (c - sonie).coerceIn(-BORNE_DB, plafondBorne(plafondBoost))
	}

	/** Nombre en dB (« -7.10 dB ») ; casse et virgule décimale tolérées. */
	private fun nombreDb(t: String?): Double? {
		// Accepts forms like "-7,10 dB" or "+3.5DB": the text is lowercased, the comma becomes a
		// dot and the trailing unit is stripped.
		val s = t?.trim()?.lowercase()?.replace(',', '.') ?: return null
		val corps = (if (s.endsWith("db")) s.dropLast(2) else s).trim()
		return corps.toDoubleOrNull()?.takeIf { !it.isNaN() && !it.isInfinite() }
	}

	/**
	 * Sonie absolue en LUFS déduite des tags, R128 d'abord, ReplayGain ensuite.
	 */
	fun sonieDepuisTags(replaygain: String?, r128: String?): Double? {
		// Le gain R128 est un entier en 1/256 dB.
		r128?.trim()?.toIntOrNull()
			?.takeIf { it in Short.MIN_VALUE..Short.MAX_VALUE }
			?.let { return arrondi(REFERENCE_R128 - it / 256.0) }
		// Reached only when R128 is absent, unparsable or outside the 16-bit range. R128 −1280
		// gives −23 + 5 = −18 LUFS, and ReplayGain "-7.10 dB" gives −10.9 LUFS.
		nombreDb(replaygain)
			?.takeIf { it in -60.0..60.0 }
			?.let { return arrondi(REFERENCE_REPLAYGAIN - it) }
		return null
	}

	private fun arrondi(x: Double): Double = Math.round(x * 10_000.0) / 10_000.0

	/** Rapproche [courant] de [vise] d'au plus [PENTE_DB_S] dB par seconde écoulée. */
	fun rampe(courant: Double, vise: Double, dureeS: Double): Double {
		// A negative elapsed time counts as zero, so the gain never moves backwards. Going from 0
		// toward −3 over 2 s yields −1, and the result never overshoots vise.
		val pas = maxOf(0.0, dureeS) * PENTE_DB_S
		return if (vise > courant) minOf(vise, courant + pas) else maxOf(vise, courant - pas)
	}

	/** Puissance correspondant à une sonie en LUFS. */
	internal fun puissance(lufs: Double): Double = 10.0.pow((lufs + 0.691) / 10)

	/** Sonie en LUFS correspondant à une puissance. */
	internal fun sonie(p: Double): Double = 10 * log10(p) - 0.691

	/** Facteur d'amplitude d'un gain en dB. */
	fun lineaire(db: Double): Double = 10.0.pow(db / 20)
}
