package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotFiches
import fr.talraria.acemymusic.reseau.ClientTiers
import java.io.File

/**
 * Le mur : le client des sources tierces et le dépôt des fiches.
 */
internal class ConteneurMur(private val p: Porteur) : DependancesMur {

    private val app: RadiosApp get() = p.app

    override val tiers: ClientTiers by lazy {
        ClientTiers(app.cacheHttp, app.musicBrainz)
    }

    // Les fiches passent par le client des tiers de l'app ; le mbid d'un morceau vient des morceaux connus.
    override val fiches: DepotFiches by lazy {
        // The lambdas keep this app and reach app.tiers and app.morceaux only when called, not
        // while the fiches are built.
        val app = this.app
        DepotFiches(
            File(app.cacheDir, "mur/fiches"),
            { url -> app.tiers.get(url) },
            { a, t -> app.morceaux.infos(a, t)?.mbid },
        )
    }
}
