/*
 * Pure timing rules for watching a radio stream. Cadence and durations are doubled in thrifty
 * mode, and preloading is off in that mode. prochaineLecture picks the wait before the next
 * reading. facteur combines thrifty and background doubling into the multiplier that
 * prochaineLecture applies only to waits with no known end.
 */
package fr.talraria.acemymusic.coeur

/**
 * Cadrage de la surveillance de lecture selon le mode économe : cadence de
 * relevé, durées, préchargement et délai avant la prochaine lecture.
 *
 * Pur, pour être testable sans Android.
 */
object Sobriete {
	/** Mode économe activé par défaut. */
	const val DEFAUT_ECONOME = true
	/** Délai quand aucune fin de morceau n'est connue. */
	const val SANS_FIN = 30L
	/** Délai maximal entre deux lectures. */
	const val PLAFOND = 360L
	/** Délai quand la fin annoncée est déjà dépassée. */
	const val FIN_DEPASSEE = 20L
	/** Délai quand aucun titre n'est disponible. */
	const val SANS_TITRE = 60L
	/** Délai quand la lecture est impossible. */
	const val IMPOSSIBLE = 1_800L
	/** Marge ajoutée à la fin annoncée, le temps que la station se mette à jour. */
	const val MARGE = 8L
	/** Délai minimal avant la prochaine lecture quand la fin est connue. */
	const val PLANCHER = 15L
	/** Multiplicateur appliqué en mode économe. */
	const val FACTEUR = 2

	/** Durée annoncée la plus longue retenue pour déduire une fin : 3 h. */
	private const val DUREE_MAX = 3 * 60 * 60L

	/** Économe : doublée ; normal : telle quelle. */
	fun cadence(secondes: Long, econome: Boolean): Long =
		if (econome) secondes * FACTEUR else secondes

	/** Économe : doublée ; normal : telle quelle. */
	fun duree(secondes: Long, econome: Boolean): Long =
		if (econome) secondes * FACTEUR else secondes

	/** Décide quand revenir relever la radio.
	 *
	 * @param maintenant instant courant en secondes.
	 * @param fin fin annoncée du morceau, ou null.
	 * @param debut début annoncé du morceau, ou null.
	 * @param dureeS durée annoncée en secondes, ou null.
	 * @param titre false si aucun titre n'est disponible.
	 * @param impossible true si la lecture est impossible.
	 * @param facteur multiplicateur des délais sans fin connue.
	 * @return secondes à attendre avant le prochain relevé.
	 */
	fun prochaineLecture(
		maintenant: Long,
		fin: Long? = null,
		debut: Long? = null,
		dureeS: Long? = null,
		titre: Boolean = true,
		impossible: Boolean = false,
		facteur: Int = 1,
	): Long {
		// An impossible reading takes precedence over every other input and ignores facteur.
		if (impossible) return IMPOSSIBLE
		// With no title, facteur 4 gives 240 s, while facteur 8 would give 480 s, capped to 360.
		if (!titre) return (facteur * SANS_TITRE).coerceAtMost(PLAFOND)
		// Sans fin annoncée, on la déduit du début et d'une durée plausible.
		val finPrevue = fin ?: if (debut != null && dureeS != null && dureeS in 1..DUREE_MAX) debut + dureeS else null
		// An end is deduced only when both start and duration exist and the duration lies between
		// 1 s and 3 h. An explicit fin always wins.
		return finPrevue?.let {
			// With fin 100 and maintenant 90 the wait is 18 s, within bounds. With fin 100 and
			// maintenant 200 it is −92, hence FIN_DEPASSEE. With fin 1000 and maintenant 0 it is
			// capped at 360.
			val restant = ((it + MARGE) - maintenant)
			if (restant <= 0) FIN_DEPASSEE
			else restant.coerceAtMost(PLAFOND).coerceAtLeast(PLANCHER)
		} ?: (facteur * SANS_FIN).coerceAtMost(PLAFOND)
	}

	/** Préchargement seulement hors mode économe. */
	fun prechargement(econome: Boolean): Boolean =
		!econome

	/** Multiplicateur des délais : doublé en économe, doublé encore en arrière-plan. */
	fun facteur(econome: Boolean, arrierePlan: Boolean = false): Int =
		(if (econome) FACTEUR else 1) * (if (arrierePlan) FACTEUR else 1)
}
