package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.decouvertes.ArchiveNetlabels
import fr.talraria.acemymusic.coeur.decouvertes.CcMixter
import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import fr.talraria.acemymusic.reseau.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lecteur des sources libres de découverte (Internet Archive, ccMixter), passant par
 * le cache HTTP de l'application.
 */
class DepotSourcesLibres private constructor(private val contexte: Context) {

    private val app: RadiosApp get() = contexte.applicationContext as RadiosApp

    /** Lit [url] et renvoie le corps, ou null si injoignable (ni réseau ni cache). */
    private suspend fun lire(url: String, fraicheS: Long): String? = withContext(Dispatchers.IO) {
        // A stale copy served from cache still counts when the network fails; any other
        // unsuccessful reply yields null.
        app.cacheHttp.get(url, fraicheMaxS = fraicheS) { Http.get(url, it) }
            .takeIf { it.ok || it.depuisCache }?.corps
    }

    /** ccMixter : compte les titres du tag, puis en lit une page à partir d'un départ tiré, mélangée. */
    suspend fun ccMixter(tag: String): DepotDogmazic.Issue<List<TitreDecouvert>> {
        val compte = lire(CcMixter.urlCompte(tag), SEMAINE_S)
            ?: return injoignable("ccMixter")
        val taille = CcMixter.compte(compte)
        // An empty tag returns an empty success without drawing a start position or making a
        // second request.
        if (taille == 0) return DepotDogmazic.Issue.Ok(emptyList())
        val tirage = lire(CcMixter.urlTirage(tag, CcMixter.depart(taille)), SEMAINE_S)
            ?: return injoignable("ccMixter")
        return DepotDogmazic.Issue.Ok(CcMixter.titres(tirage).shuffled())
    }

    /**
     * Internet Archive (netlabels) : lit une page d'albums au hasard pour le tag, puis
     * les pistes de chacun de ces albums (au plus 30, mélangées).
     */
    suspend fun archive(tag: String): DepotDogmazic.Issue<List<TitreDecouvert>> {
        // Freshness zero, unlike the week used elsewhere, so each call should bring a fresh random
        // page.
        val page = lire(ArchiveNetlabels.urlAlbumsAuHasard(tag), 0)
            ?: return injoignable("Internet Archive")
        val titres = buildList {
            for (album in ArchiveNetlabels.albums(page)) {
                // An album that cannot be read passes a null body, so one failure does not fail
                // the whole list.
                addAll(ArchiveNetlabels.titres(album, lire(ArchiveNetlabels.urlAlbum(album), SEMAINE_S)))
            }
        }
        // Shuffled before the cut, so the 30 tracks can come from any album.
        return DepotDogmazic.Issue.Ok(titres.shuffled().take(30))
    }

    private fun injoignable(source: String) =
        DepotDogmazic.Issue.Echec("$source injoignable : vérifiez la connexion.")

    companion object {
        // One week in seconds: 7 × 24 × 3600.
        private const val SEMAINE_S = 604_800L

        @Volatile private var instance: DepotSourcesLibres? = null

        // Double-checked creation; only the application context is kept.
        fun de(c: Context): DepotSourcesLibres = instance ?: synchronized(this) {
            instance ?: DepotSourcesLibres(c.applicationContext).also { instance = it }
        }
    }
}
