/*
 * Supplies the base layer's shared objects (settings, local keys, site link, news, checks, liked
 * items, moods, personal lists, ListenBrainz and the HTTP cache) through the DependancesBase
 * interface. Each one is built on its first read from the application held by the Porteur, then
 * reused for every later read.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.RadiosApp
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
import java.io.File

/**
 * Les dépendances de la couche base, construites à la première demande.
 */
internal class ConteneurBase(private val p: Porteur) : DependancesBase {

    /**
     * A getter, not a stored value, so p.app is only read when a dependency is first built, not
     * when the container is created.
     */
    private val app: RadiosApp get() = p.app

    /**
     * lazy is synchronized by default, so concurrent first reads still build a single instance.
     */
    override val reglages: Reglages by lazy { Reglages(app) }
    override val clesLocales: ClesLocales by lazy { ClesLocales(app) }
    override val liaison: DepotLiaison by lazy { DepotLiaison(app) }
    override val quoiDeNeuf: DepotQuoiDeNeuf by lazy { DepotQuoiDeNeuf(app) }
    override val verifications: DepotVerifications by lazy { DepotVerifications(app) }
    override val sobriete: ReglagesSobriete by lazy { ReglagesSobriete(app) }
    override val tagsEnLecture: ReglageTagsEnLecture by lazy { ReglageTagsEnLecture(app) }
    /**
     * The cache goes in an "http" subfolder of the application's cache directory.
     */
    override val cacheHttp: CacheHttp by lazy { CacheHttp(File(app.cacheDir, "http")) }

    override val aimes: StockAimes by lazy { StockAimes(app) }
    override val humeurs: StockHumeurs by lazy { StockHumeurs(app) }
    override val listesPerso: StockListesPerso by lazy { StockListesPerso(app) }
    override val listenBrainz: DepotListenBrainz by lazy { DepotListenBrainz(app) }
}
