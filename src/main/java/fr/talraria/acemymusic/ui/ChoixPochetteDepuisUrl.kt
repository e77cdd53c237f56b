package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp

/**
 * Récupère une pochette pour le titre en cours depuis une adresse collée.
 */
internal class ChoixPochetteDepuisUrl(
    private val app: RadiosApp,
    private val artiste: String,
    private val titre: String,
    private val url: String?,
) : suspend () -> Result<Unit> {
    /**
     * url must not be null here: the !! throws NullPointerException before any fetch starts.
     */
    override suspend fun invoke(): Result<Unit> =
        app.pochettes.depuisUrl(artiste, titre, url!!)
}
