/*
 * Lazily creates the YouTube-related repositories, each on first read, with app resolved through
 * the Porteur. youtube and pochettesYouTube are wired to each other through app. Candidate totals
 * from youtube are passed to pochettesYouTube.noter, and pochettesYouTube obtains links from
 * app.youtube.lien when its lambda runs.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotLidarr
import fr.talraria.acemymusic.donnees.DepotObtenir
import fr.talraria.acemymusic.donnees.DepotYouTubeMusic
import fr.talraria.acemymusic.donnees.PochettesYouTube

class ConteneurYouTube(private val p: Porteur) : DependancesYouTube {
    private val app: RadiosApp get() = p.app

    override val obtenir: DepotObtenir by lazy {
        DepotObtenir(app, app)
    }
    override val lidarr: DepotLidarr by lazy {
        DepotLidarr(app, app)
    }
    override val youtube: DepotYouTubeMusic by lazy {
        DepotYouTubeMusic(app, app.reglages, app.aimes).apply {
            surCandidats = { totaux -> app.pochettesYouTube.noter(totaux) }
        }
    }
    override val pochettesYouTube: PochettesYouTube by lazy {
        PochettesYouTube(app) { artiste, titre -> app.youtube.lien(artiste, titre) }
    }
}
