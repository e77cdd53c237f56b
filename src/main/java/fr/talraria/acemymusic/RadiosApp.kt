package fr.talraria.acemymusic

import android.app.Application
import android.net.Uri
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import fr.talraria.acemymusic.dependances.ConteneurBase
import fr.talraria.acemymusic.dependances.ConteneurImages
import fr.talraria.acemymusic.dependances.ConteneurMaRadio
import fr.talraria.acemymusic.dependances.ConteneurMur
import fr.talraria.acemymusic.dependances.ConteneurMusique
import fr.talraria.acemymusic.dependances.ConteneurYouTube
import fr.talraria.acemymusic.dependances.DependancesBase
import fr.talraria.acemymusic.dependances.DependancesImages
import fr.talraria.acemymusic.dependances.DependancesMaRadio
import fr.talraria.acemymusic.dependances.DependancesMur
import fr.talraria.acemymusic.dependances.DependancesMusique
import fr.talraria.acemymusic.dependances.DependancesYouTube
import fr.talraria.acemymusic.dependances.Porteur
import fr.talraria.acemymusic.donnees.ClesAudioWorker
import fr.talraria.acemymusic.donnees.EtatMigrationM4a
import fr.talraria.acemymusic.donnees.JournalPlantages
import fr.talraria.acemymusic.donnees.SortiesProcessus
import fr.talraria.acemymusic.lecture.FetcherJaquettes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application : compose les conteneurs de dépendances et expose leurs instances.
 * Le câblage Coil (jaquettes) et celui des pochettes sont faits ici.
 */
class RadiosApp private constructor(
    porteur: Porteur,
) :
    Application(),
    ImageLoaderFactory,
    DependancesBase by ConteneurBase(porteur),
    DependancesMusique by ConteneurMusique(porteur),
    DependancesImages by ConteneurImages(porteur),
    DependancesMaRadio by ConteneurMaRadio(porteur),
    DependancesYouTube by ConteneurYouTube(porteur),
    DependancesMur by ConteneurMur(porteur) {

    /**
     * Android creates the Application through this no-argument constructor. The single Porteur
     * made here is shared by every delegated container.
     */
    constructor() : this(Porteur())

    init {
        // The delegated containers are built before this block runs. So they can reach the app
        // through the carrier only after construction, never while being built.
        porteur.app = this
    }

    /** Indique si l'application est au premier plan. */
    @Volatile
    var auPremierPlan = false

    /**
     * The SupervisorJob keeps a failing launch from cancelling its siblings. Nothing here cancels
     * this scope, so it lasts as long as the process.
     */
    val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Journal des plantages d'abord.
        JournalPlantages.installer(this)
        // Relevé des sorties du dernier processus.
        portee.launch { SortiesProcessus.relever(this@RadiosApp) }
        // Valeurs de tags déjà vues, chargées au démarrage.
        portee.launch { tagsConnus.charger() }
        youtube.demarrer()
        locaux.demarrer()
        portee.launch(Dispatchers.IO) {
            // Any failure in readiness, replay or scheduling is swallowed here rather than
            // crashing startup. The steps after the failing one are skipped.
            runCatching {
                // Replay and the migration check run only after this call returns.
                locaux.pret()
                // Chaînes audio déjà sur disque : rejouées.
                clesAudio.rejouer()
                // Migration m4a planifiée en arrière-plan tant qu'elle n'est pas finie.
                if (!EtatMigrationM4a(this@RadiosApp).lire().fini) {
                    ClesAudioWorker.planifier(this@RadiosApp)
                }
            }
        }
        youtube.present = { a, t -> locaux.present(a, t) }
        // Vignette carrée YouTube.
        pochettes.youtubeCarree = { a, t -> pochettesYouTube.carree(a, t) }
        // Vignette YouTube.
        pochettes.youtubeVignette = { a, t -> pochettesYouTube.vignette(a, t) }
        // Vignette déjà prête, sans en choisir une nouvelle.
        pochettes.vignettePrete = { a, t -> pochettesYouTube.vignette(a, t, false) }
        // Recadrage de la vignette de la vidéo reconnue ; vrai si un fichier est produit.
        pochettes.preparerVignette = { a, t ->
            pochettesYouTube.videoId(a, t)?.let { pochettesYouTube.recadrer(it) } != null
        }
        // Pochette d'origine, en écartant les pochettes exclues.
        pochettes.origine = { a, t -> fiches.pochetteOrigine(a, t) { u -> pochettes.exclue(a, t, u) } }
    }

    /** Câblage de Coil : client réseau des images, jaquettes, cache mémoire seul. */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { clientImages }
            .components {
                // The jaquettes lambda is read when each fetch happens, not when the loader is
                // built. The second lambda always answers false.
                add(FetcherJaquettes.Fabrique({ jaquettes }, { false }), Uri::class.java)
            }
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
            .diskCache(null as DiskCache?)
            .crossfade(true)
            .build()
}
