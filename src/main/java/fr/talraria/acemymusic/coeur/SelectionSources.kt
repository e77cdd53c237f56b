package fr.talraria.acemymusic.coeur

/**
 * Bilan d'une sélection : morceaux retenus, reste des éligibles et titres
 * sans correspondance.
 */
data class SelectionSources(
	/** Morceaux retenus, chacun avec son rang. */
	val retenus: List<Pair<Morceau, Int>>,
	/** Éligibles non retenus. */
	val reste: List<Morceau>,
	/** Titres aimés restés sans correspondance. */
	val aimesManquants: List<TitreAime>,
	/** Nombre de titres diffusés retrouvés. */
	val diffusesTrouves: Int,
	/** Nombre de titres diffusés recherchés. */
	val diffusesTotal: Int,
	/** Titres diffusés restés sans correspondance. */
	val diffusesManquants: List<TitreDiffuse>,
)
