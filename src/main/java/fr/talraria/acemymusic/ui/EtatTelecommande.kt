package fr.talraria.acemymusic.ui

/**
 * État du lecteur distant (télécommande) :
 * [stationId] station pointée par le lecteur distant (null si aucune),
 * [joue] lecture active, et [attente] l'état d'attente éventuel.
 */
data class EtatTelecommande(
    val stationId: String? = null,
    val joue: Boolean = false,
    val attente: Boolean = false,
)
