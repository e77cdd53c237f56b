package fr.talraria.acemymusic.donnees.importation

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.importation.AiguillageImport
import fr.talraria.acemymusic.coeur.importation.ListesImportees
import fr.talraria.acemymusic.coeur.importation.RapprochementImport
import fr.talraria.acemymusic.coeur.importation.Resolution
import fr.talraria.acemymusic.coeur.importation.ResolutionVideos
import fr.talraria.acemymusic.coeur.importation.SessionImport
import fr.talraria.acemymusic.coeur.importation.TitreListe
import fr.talraria.acemymusic.donnees.StockAimes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Les importations de listes (Takeout YouTube Music, Spotify, CSV…) : lecture
 * des exports choisis, résolution des vidéos YouTube, puis enregistrement des
 * titres aimés et des listes choisis. Les listes importées restent dans [listes].
 */
class DepotImport(
    private val app: Context,
    val aimes: StockAimes,
    val listes: StockListesImportees,
    private val resolveur: ResolveurYouTube,
    private val connus: () -> List<Morceau>,
) {
    private val _etat = MutableStateFlow(EtatImport())
    val etat: StateFlow<EtatImport> = _etat.asStateFlow()
    private var session: SessionImport? = null

    /** Lit les exports reçus du sélecteur (fichiers ou dossier) et en montre l'aperçu. */
    suspend fun lire(uris: List<Uri>) {
        _etat.update { EtatImport(occupe = true) }
        val ignores = mutableListOf<String>()
        val lus = runCatching {
            withContext(Dispatchers.IO) { AiguillageImport.lireEntrees(SourcesSaf(app).lire(uris, ignores)) }
        }.getOrElse { e ->
            _etat.update { EtatImport(message = e.message ?: "Lecture impossible.") }
            return
        }
        if (lus.isEmpty()) {
            session = null
            _etat.update { EtatImport(message = "Aucune liste reconnue dans ce qui a été choisi.") }
            return
        }
        val s = SessionImport(lus, ignores = ignores)
        // Déjà connues du cache : résolues sans appel réseau.
        session = s.avec(s.aResoudre().mapNotNull { id -> resolveur.connu(id)?.let { id to it } }.toMap())
        _etat.update { EtatImport(apercu = session?.apercu()) }
    }

    /** Résout les vidéos qui restent à résoudre, en publiant l'avancement. */
    suspend fun resoudre() {
        val depart = session ?: return
        val ids = depart.aResoudre()
        if (ids.isEmpty()) return
        _etat.update { it.copy(resolution = ResolutionEnCours(enCours = true, faits = 0, total = ids.size)) }
        val nouveaux = LinkedHashMap<String, Resolution>()
        var erreur: String? = null
        for ((i, id) in ids.withIndex()) {
            try {
                nouveaux[id] = resolveur.resoudre(id)
            } catch (e: ResolutionVideos.Ralentir) {
                erreur = e.message
                break
            } catch (e: ResolutionVideos.ErreurVideo) {
                erreur = e.message
            }
            _etat.update { it.copy(resolution = it.resolution.copy(faits = i + 1)) }
        }
        resolveur.enregistrer()
        session = depart.avec(nouveaux)
        _etat.update {
            it.copy(
                apercu = session?.apercu(),
                resolution = it.resolution.copy(enCours = false, erreur = erreur),
            )
        }
    }

    /** Importe les titres aimés des services [aimes] et les listes [cochees]. */
    suspend fun importer(aimes: Set<String>, cochees: Set<String>) {
        val s = session ?: return
        _etat.update { it.copy(occupe = true, message = null) }
        val resultat = runCatching {
            withContext(Dispatchers.IO) { importerTraitement(s.selection(aimes, cochees), this@DepotImport, connus()) }
        }
        _etat.update {
            it.copy(
                occupe = false,
                resultat = resultat.getOrNull(),
                message = resultat.exceptionOrNull()?.let { e -> e.message ?: "Importation impossible." },
            )
        }
    }

    /** Les morceaux présents qui correspondent aux [titres] d'une liste, null pour les absents. */
    fun fichiers(titres: List<TitreListe>): List<Morceau?> = RapprochementImport.fichiers(titres, connus())

    companion object {
        fun fichierListes(c: Context): File = File(c.filesDir, "listes-importees.json")
        fun fichierResolveur(c: Context): File = File(c.filesDir, "resolutions-youtube.json")
    }
}
