/*
 * Builds the music-side repositories and services on first use and keeps one instance of each for
 * the container's lifetime. Each property is a Kotlin lazy delegate, which is synchronized by
 * default, so an initializer runs once even under concurrent reads; if an initializer throws, it
 * is tried again on the next read. Dependencies between them are mostly reached through app rather
 * than through this container's fields, and several are passed as lambdas that read their target
 * only when called. The order in which objects are built therefore follows the order in which
 * callers first read the properties.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.AssociationParEmpreinte
import fr.talraria.acemymusic.donnees.ClesAudioSuivies
import fr.talraria.acemymusic.donnees.DepotAlbumsComplets
import fr.talraria.acemymusic.donnees.DepotAppartenance
import fr.talraria.acemymusic.donnees.DepotBibliotheque
import fr.talraria.acemymusic.donnees.DepotControlesTags
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.DepotDurees
import fr.talraria.acemymusic.donnees.DepotEtatTitres
import fr.talraria.acemymusic.donnees.DepotIdentificationAuto
import fr.talraria.acemymusic.donnees.DepotLibresDeDroits
import fr.talraria.acemymusic.donnees.DepotLocal
import fr.talraria.acemymusic.donnees.DepotMenage
import fr.talraria.acemymusic.donnees.DepotMigrationRangee
import fr.talraria.acemymusic.donnees.DepotMorceaux
import fr.talraria.acemymusic.donnees.DepotObtenirParPc
import fr.talraria.acemymusic.donnees.DepotPaysArtistes
import fr.talraria.acemymusic.donnees.DepotRangement
import fr.talraria.acemymusic.donnees.DepotRecherchesAuto
import fr.talraria.acemymusic.donnees.DepotRepriseLocale
import fr.talraria.acemymusic.donnees.DepotTagsConnus
import fr.talraria.acemymusic.donnees.DepotTaguerDossier
import fr.talraria.acemymusic.donnees.DepotTransfert
import fr.talraria.acemymusic.donnees.DepotTypesFichiers
import fr.talraria.acemymusic.donnees.ExecutionLots
import fr.talraria.acemymusic.donnees.IndexMusiqueLocale
import fr.talraria.acemymusic.donnees.JournalOperations
import fr.talraria.acemymusic.donnees.MusiqueLocale
import fr.talraria.acemymusic.donnees.PochettesConnues
import fr.talraria.acemymusic.donnees.PochettesFichiers
import fr.talraria.acemymusic.donnees.PochettesHd
import fr.talraria.acemymusic.donnees.ProvenanceLocale
import fr.talraria.acemymusic.donnees.importation.DepotImport
import fr.talraria.acemymusic.donnees.importation.ResolveurYouTube
import fr.talraria.acemymusic.donnees.importation.StockListesImportees
import fr.talraria.acemymusic.reseau.ClientMusicBrainz
import java.io.File

/** Musique locale **/
class ConteneurMusique(private val p: Porteur) : DependancesMusique {
    /**
     * Read from the Porteur on every access, so no app reference is captured when the container is
     * constructed; each lazy block reaches the app only when it first runs.
     */
    private val app: RadiosApp get() = p.app

    override val musique: MusiqueLocale by lazy {
        MusiqueLocale(app)
    }

    override val local: DepotLocal by lazy {
        DepotLocal(app)
    }

    override val locaux: IndexMusiqueLocale by lazy {
        // Takes its collaborators from app.musique, app.local and app.portee rather than from the
        // fields above, so building it depends on what those app properties resolve to.
        IndexMusiqueLocale(app, app.musique, app.local, app.portee)
    }

    override val bibliotheque: DepotBibliotheque by lazy {
        DepotBibliotheque(app)
    }
    override val recherchesAuto: DepotRecherchesAuto by lazy {
        DepotRecherchesAuto(app.filesDir)
    }
    override val paysArtistes: DepotPaysArtistes by lazy {
        DepotPaysArtistes(app.filesDir, app.musicBrainz, app.tagsConnus)
    }
    override val tagsConnus: DepotTagsConnus by lazy {
        // Each callback defers its lookup to call time. The base, folder records and
        // manual-correction checks go through app, while keeping or forgetting a folder's cover
        // goes to the private pochettesConnues. Refused tags are kept in tags-refuses.json under
        // filesDir.
        DepotTagsConnus(
            base = { app.local.base },
            fiche = { dossier -> app.locaux.fiche(dossier) },
            pochetteLocale = { dossier, taguee ->
                pochettesConnues.garder(dossier, taguee)
            },
            oublierPochette = { dossier ->
                pochettesConnues.oublier(dossier)
            },
            regleALaMain = { dossier -> app.corrections.regleALaMain(dossier) },
            fichierRefus = File(app.filesDir, "tags-refuses.json"),
        )
    }
    /**
     * Not part of DependancesMusique and reached only through the tagsConnus callbacks, so it is
     * created the first time one of those callbacks runs.
     */
    private val pochettesConnues: PochettesConnues by lazy { PochettesConnues(app) }
    override val albumsComplets: DepotAlbumsComplets by lazy {
        DepotAlbumsComplets(app, app.musicBrainz, app.locaux)
    }
    override val appartenance: DepotAppartenance by lazy { DepotAppartenance(app) }
    override val corrections: DepotCorrections by lazy {
        DepotCorrections(app, app.local)
    }
    override val clesAudio: ClesAudioSuivies by lazy { ClesAudioSuivies(app) }
    override val controles: DepotControlesTags by lazy { DepotControlesTags(app, app.portee) }
    override val rangement: DepotRangement by lazy { DepotRangement(app) }
    override val journal: JournalOperations by lazy { JournalOperations(app) }
    override val menage: DepotMenage by lazy { DepotMenage(app) }
    override val migrationRangee: DepotMigrationRangee by lazy {
        DepotMigrationRangee(app)
    }
    override val lots: ExecutionLots by lazy { ExecutionLots(app) }
    override val identificationAuto: DepotIdentificationAuto by lazy {
        DepotIdentificationAuto(app)
    }
    override val durees: DepotDurees by lazy { DepotDurees(app) }
    override val importation: DepotImport by lazy {
        // connus re-reads app.musique.morceaux.value on each call, so the importer sees the tracks
        // known at that moment. The imported-list store and the YouTube resolver are built over
        // files whose locations come from DepotImport.
        DepotImport(
            app = app,
            aimes = app.aimes,
            listes = StockListesImportees(DepotImport.fichierListes(app)),
            resolveur = ResolveurYouTube(DepotImport.fichierResolveur(app)),
            connus = { app.musique.morceaux.value },
        )
    }
    override val transfert: DepotTransfert by lazy {
        DepotTransfert(app, app.musique, app.pochettes)
    }
    override val obtenirPc: DepotObtenirParPc by lazy {
        DepotObtenirParPc(app, app)
    }
    override val provenance: ProvenanceLocale by lazy { ProvenanceLocale(app) }
    override val repriseLocale: DepotRepriseLocale by lazy { DepotRepriseLocale(app) }
    override val morceaux: DepotMorceaux by lazy {
        // Track data is persisted in morceaux.json under filesDir.
        DepotMorceaux(File(app.filesDir, "morceaux.json"), app.musicBrainz)
    }
    override val musicBrainz: ClientMusicBrainz by lazy { ClientMusicBrainz() }
    override val libresDeDroits: DepotLibresDeDroits by lazy {
        DepotLibresDeDroits(app, app.portee)
    }

    override val pochettesFichiers: PochettesFichiers by lazy { PochettesFichiers(app) }
    override val pochettesHd: PochettesHd by lazy { PochettesHd(app) }
    override val typesFichiers: DepotTypesFichiers by lazy {
        DepotTypesFichiers(app, app.portee)
    }
    override val taguerDossier: DepotTaguerDossier by lazy { DepotTaguerDossier(app) }
    override val etatTitres: DepotEtatTitres by lazy {
        // The first read of etatTitres also creates an AssociationParEmpreinte and calls demarrer
        // on it with the new repository. That object is not stored, so the container keeps no
        // handle to it afterwards.
        DepotEtatTitres(app, app.portee).also {
            AssociationParEmpreinte(app, app.portee).demarrer(it)
        }
    }
}
