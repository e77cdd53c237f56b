/*
 * Groups the image services behind read-only properties: an OkHttp client for images, the cover
 * caches and stores, and RecherchesCartes.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.donnees.CacheJaquettes
import fr.talraria.acemymusic.donnees.RecherchesCartes
import fr.talraria.acemymusic.donnees.StockPochettes
import okhttp3.OkHttpClient

/** Images et pochettes. */
interface DependancesImages {
    val clientImages: OkHttpClient
    val jaquettes: CacheJaquettes
    val recherchesCartes: RecherchesCartes
    val pochettes: StockPochettes
}
