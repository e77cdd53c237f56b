/*
 * Declares four read-only properties for the YouTube and Lidarr side, as a set separate from
 * DependancesMusique; it holds no state or logic.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.donnees.DepotLidarr
import fr.talraria.acemymusic.donnees.DepotObtenir
import fr.talraria.acemymusic.donnees.DepotYouTubeMusic
import fr.talraria.acemymusic.donnees.PochettesYouTube

/** Les dépôts de la partie YouTube / Lidarr. */
interface DependancesYouTube {
    val lidarr: DepotLidarr
    val pochettesYouTube: PochettesYouTube
    val youtube: DepotYouTubeMusic
    val obtenir: DepotObtenir
}
