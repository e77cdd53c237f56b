package fr.talraria.acemymusic.dependances

import android.net.Uri
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.CacheJaquettes
import fr.talraria.acemymusic.donnees.RecherchesCartes
import fr.talraria.acemymusic.donnees.ReductionImage
import fr.talraria.acemymusic.donnees.StockPochettes
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Images et pochettes : le client réseau des images, le cache des jaquettes, les recherches
 * lancées par les cartes et le stock des pochettes, construits à la première demande.
 */
internal class ConteneurImages(private val p: Porteur) : DependancesImages {

    private val app: RadiosApp get() = p.app

    override val clientImages: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    override val jaquettes: CacheJaquettes by lazy {
        val app = this.app
        CacheJaquettes(
            dossier = File(app.filesDir, "jaquettes"),
            client = app.clientImages,
            reduire = ReductionImage::reduire,
            // Plafond réglé dans « Cache des pochettes », en Mo.
            max = { app.reglages.cachePochettesMo.value * 1024L * 1024 },
            // Jaquettes d'album du MediaStore ; illisible = null.
            lireLocal = { url ->
                runCatching {
                    app.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
                }.getOrNull()
            },
        )
    }

    // Chaque carte demande sa pochette une fois ; la recherche est celle du stock des pochettes.
    override val recherchesCartes: RecherchesCartes by lazy {
        RecherchesCartes { artiste, titre -> app.pochettes.chercherPourCarte(artiste, titre) }
    }

    override val pochettes: StockPochettes by lazy { StockPochettes(app) }
}
