/*
 * Declares, as read-only properties, the cross-cutting services that other parts take from one
 * place. These include settings stores, user collections such as liked tracks and personal lists,
 * network helpers such as the HTTP cache and the ListenBrainz repository, and the account link.
 * Only the types are fixed here; an implementer decides when each instance is built and whether it
 * is shared.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.compte.DepotLiaison
import fr.talraria.acemymusic.donnees.ClesLocales
import fr.talraria.acemymusic.donnees.DepotListenBrainz
import fr.talraria.acemymusic.donnees.DepotQuoiDeNeuf
import fr.talraria.acemymusic.donnees.DepotVerifications
import fr.talraria.acemymusic.donnees.ReglageTagsEnLecture
import fr.talraria.acemymusic.donnees.Reglages
import fr.talraria.acemymusic.donnees.ReglagesSobriete
import fr.talraria.acemymusic.donnees.StockAimes
import fr.talraria.acemymusic.donnees.StockHumeurs
import fr.talraria.acemymusic.donnees.StockListesPerso
import fr.talraria.acemymusic.reseau.CacheHttp

/** Dépendances transverses. */
interface DependancesBase {
    val reglages: Reglages
    val clesLocales: ClesLocales
    val aimes: StockAimes
    val listesPerso: StockListesPerso
    val quoiDeNeuf: DepotQuoiDeNeuf
    val humeurs: StockHumeurs
    val verifications: DepotVerifications
    val tagsEnLecture: ReglageTagsEnLecture
    val sobriete: ReglagesSobriete
    val listenBrainz: DepotListenBrainz
    val cacheHttp: CacheHttp
    val liaison: DepotLiaison
}
