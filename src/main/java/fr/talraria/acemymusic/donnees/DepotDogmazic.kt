package fr.talraria.acemymusic.donnees

import android.content.Context

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.decouvertes.Dogmazic
import fr.talraria.acemymusic.coeur.decouvertes.DogmazicPublic
import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import fr.talraria.acemymusic.reseau.Http

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Accès à Dogmazic, en deux modes :
 *
 *  • SANS clé : les flux publics officiels (rss.php), pour les nouveautés et
 *    la découverte aléatoire.
 *
 *  • AVEC clé (saisie dans les Réglages) : l'API, pour la liste des genres et
 *    le tirage aléatoire par genre.
 *
 * Sans clé, ces dernières fonctions renvoient un message invitant à la saisir.
 */
class DepotDogmazic private constructor(private val contexte: Context) {

    private val app: RadiosApp get() = contexte.applicationContext as RadiosApp
    private val verrou = Mutex()
    @Volatile private var jeton: String? = null
    private val fichierGenres = File(contexte.filesDir, "dogmazic-genres.json")

    /** Résultat d'une opération réseau. */
    sealed class Issue<out T> {
        data class Ok<T>(val valeur: T) : Issue<T>()
        /** [cleManquante] = true quand il faut (re)saisir la clé. */
        data class Echec(val message: String, val cleManquante: Boolean = false) : Issue<Nothing>()
    }

    /** Une clé d'API est-elle renseignée ? */
    fun cleSaisie(): Boolean = app.clesLocales.cle(ServiceCle.DOGMAZIC) != null

    // ─── Session (handshake) ──────────────────────────────────────────

    private suspend fun ouvrirSession(): Issue<String> {
        val cle = app.clesLocales.cle(ServiceCle.DOGMAZIC)
            ?: return Issue.Echec("Saisissez votre clé d'API Dogmazic dans les Réglages.", cleManquante = true)
        val rep = Http.get(Dogmazic.urlHandshake(cle))
        // Code 0 means no HTTP answer at all, which is reported as a connection problem rather
        // than a bad key.
        if (rep.code == 0) return Issue.Echec("Dogmazic injoignable : vérifiez la connexion.")
        val session = Dogmazic.session(rep.corps)
        if (session == null) {
            val refus = Dogmazic.erreur(rep.corps)
            val motif = refus?.message ?: "code ${rep.code}"
            return Issue.Echec("Dogmazic refuse la clé ($motif) : vérifiez-la dans les Réglages.", cleManquante = true)
        }
        jeton = session.jeton
        return Issue.Ok(session.jeton)
    }

    /** Exécute un appel API avec la session courante, en réouvrant la session
     *  une seule fois si Dogmazic renvoie une erreur. */
    private suspend fun avecSession(url: (jeton: String) -> String): Issue<String> =
        withContext(Dispatchers.IO) {
            // Calls run one at a time, so the token is never read, cleared or replaced by two
            // calls at once.
            verrou.withLock {
                // The first pass uses the stored token. Any API error clears it, so the second
                // pass opens a fresh session. A second error ends the call with Dogmazic's
                // message.
                repeat(2) {
                    val j = jeton ?: when (val s = ouvrirSession()) {
                        is Issue.Ok -> s.valeur
                        is Issue.Echec -> return@withContext s
                    }
                    val rep = Http.get(url(j))
                    if (rep.code == 0) {
                        return@withContext Issue.Echec("Dogmazic injoignable : vérifiez la connexion.")
                    }
                    val refus = Dogmazic.erreur(rep.corps)
                    if (refus == null) return@withContext Issue.Ok(rep.corps)
                    // Cleared before retrying so that the next pass, or the next call, opens a new
                    // session.
                    jeton = null
                    if (it == 1) return@withContext Issue.Echec("Dogmazic : ${refus.message}.")
                }
                // Every path of the second pass returns, so this value only gives the block its
                // type.
                Issue.Echec("Dogmazic : réponse inattendue.")
            }
        }

    // ─── Genres ───────────────────────────────────────────────────────

    /** Les catégories de genres offertes par Dogmazic, gardées une semaine dans un fichier. */
    suspend fun genres(): Issue<List<Dogmazic.Genre>> {
        if (fichierGenres.isFile && System.currentTimeMillis() - fichierGenres.lastModified() < GARDE_GENRES_MS) {
            // An unreadable or empty cached file falls through to the network instead of failing.
            runCatching { Dogmazic.genres(fichierGenres.readText()) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { return Issue.Ok(it) }
        }
        return when (val resp = avecSession { Dogmazic.urlGenres(it) }) {
            is Issue.Echec -> resp
            is Issue.Ok -> {
                val genres = Dogmazic.genres(resp.valeur)
                // Only a non-empty list is written, so an empty answer never replaces a good file.
                // Write failures are ignored.
                if (genres.isNotEmpty()) runCatching { fichierGenres.writeText(resp.valeur) }
                Issue.Ok(genres)
            }
        }
    }

    // ─── Découverte aléatoire par genre ───────────────────────────────

    /** Titres tirés au hasard dans un genre. */
    suspend fun auHasard(genre: Dogmazic.Genre): Issue<List<TitreDecouvert>> {
        // On demande d'abord un tirage au hasard ; s'il ne donne rien, on se rabat
        // sur les titres du genre, mélangés, dont on retient un échantillon.
        val direct = avecSession { Dogmazic.urlAuHasard(it, genre.nom) }
        if (direct is Issue.Ok) {
            val titres = Dogmazic.titres(direct.valeur)
            if (titres.isNotEmpty()) return Issue.Ok(titres)
        }
        val tout = avecSession { Dogmazic.urlTitresDuGenre(it, genre.id) }
        return when (tout) {
            is Issue.Echec -> if (direct is Issue.Echec) direct else tout
            is Issue.Ok -> Issue.Ok(Dogmazic.titres(tout.valeur).shuffled().take(30))
        }
    }

    // ─── Mode SANS clé : flux publics officiels ───────────────────────

    private suspend fun fluxPublic(url: String, fraicheS: Long): String? = withContext(Dispatchers.IO) {
        val rep = app.cacheHttp.get(url, fraicheMinS = fraicheS) {
            Http.get(url, it, accepte = "application/rss+xml")
        }
        // A cached body is still returned when the network fails, so stale feeds are used rather
        // than nothing.
        if (rep.ok || rep.depuisCache) rep.corps else null
    }

    /** Identifiants des albums les plus récents. */
    private suspend fun derniersAlbums(): List<Long> =
        DogmazicPublic.albums(fluxPublic("https://play.dogmazic.net/rss.php?type=latest_album", JOUR_S))

    /** Titres de quelques albums, décodés depuis leurs propres flux publics. */
    private suspend fun titresDe(albums: List<Long>): List<TitreDecouvert> =
        albums.flatMap { DogmazicPublic.titres(fluxPublic(DogmazicPublic.urlAlbum(it), SEMAINE_S)) }

    /** NOUVEAUTÉS, sans clé : les titres des albums les plus récents. */
    suspend fun nouveautes(): Issue<List<TitreDecouvert>> {
        val albums = derniersAlbums()
        if (albums.isEmpty()) return Issue.Echec("Dogmazic injoignable : vérifiez la connexion.")
        // Only the four newest albums are read, and at most 30 titles are kept.
        return Issue.Ok(titresDe(albums.take(4)).take(30))
    }

    /** Découverte aléatoire, sans clé : on tire au hasard parmi les albums du catalogue. */
    suspend fun auHasardSansCle(): Issue<List<TitreDecouvert>> {
        // The highest recent album id is the basis for the random album draw.
        val dernier = derniersAlbums().maxOrNull()
            ?: return Issue.Echec("Dogmazic injoignable : vérifiez la connexion.")
        return Issue.Ok(titresDe(DogmazicPublic.albumsAuHasard(dernier)).shuffled().take(30))
    }

    // ─── Sources ──────────────────────────────────────────────────────

    /** Nombre d'occurrences de chaque genre dans la bibliothèque. */
    fun genresBibliotheque(): Map<String, Int> {
        val fiches = app.bibliotheque.fiches()
        val info = app.bibliotheque.infos(fiches)
        // For example, fiches with genres [Rock, Jazz] and [Rock] give {Rock=2, Jazz=1}.
        return buildList { fiches.forEach { addAll(info(it.id).genres) } }
            .groupingBy { it }.eachCount()
    }

    companion object {
        private const val JOUR_S = 24 * 3_600L
        private const val SEMAINE_S = 7 * JOUR_S
        /**
         * 7 × 24 × 3,600,000 = 604,800,000 ms, one week, compared against the file's modification
         * time.
         */
        private const val GARDE_GENRES_MS = 7 * 24 * 3_600_000L

        @Volatile private var instance: DepotDogmazic? = null
        fun de(c: Context): DepotDogmazic = instance ?: synchronized(this) {
            // Holding the application context keeps the singleton from retaining an activity.
            instance ?: DepotDogmazic(c.applicationContext).also { instance = it }
        }
    }
}
