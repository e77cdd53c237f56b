package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Jaquette

/**
 * Jaquette mémorisée avec la station et la clé du morceau qui la détient.
 */
data class JaquetteCourante(
    val stationId: String,
    val cle: String,
    val jaquette: Jaquette,
)
