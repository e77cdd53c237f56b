package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences

import fr.talraria.acemymusic.coeur.AutresVersions
import fr.talraria.acemymusic.coeur.CandidatYouTube
import fr.talraria.acemymusic.coeur.ChoixYouTube
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.PisteRetenue
import fr.talraria.acemymusic.coeur.RechercheYouTubeMusic
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.coeur.VersionMorceau
import fr.talraria.acemymusic.coeur.YouTubeMusic
import fr.talraria.acemymusic.reseau.ClientYouTubeMusic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Résolution automatique des morceaux aimés vers une piste YouTube Music, via
 * [ClientYouTubeMusic].
 *
 * <p>Deux façons d'être déclenché, toutes deux derrière le réglage `ytAuto` :
 * <ul>
 *   <li>en temps réel, dès qu'un morceau est aimé (observation du flux) ;</li>
 *   <li>en rattrapage, au premier plan, pour les morceaux restés sans piste — avec
 *       un délai entre deux essais pour un même morceau (cf. [aVerifier]).</li>
 * </ul>
 *
 * <p>Un [verrou] borne à une recherche à la fois, et le cache évite de répéter
 * une même requête.
 */
class DepotYouTubeMusic(
    context: Context,
    private val reglages: Reglages,
    private val aimes: StockAimes,
) {
    // Heure du dernier essai de recherche, par clé d'aimé.
    private val prefs = context.getSharedPreferences("youtube-recherche", Context.MODE_PRIVATE)
    // Une seule recherche à la fois.
    private val verrou = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = ClientYouTubeMusic()
    // Candidats par requête, valables 30 minutes.
    private val cache = HashMap<String, Pair<Long, List<CandidatYouTube>>>()
    // Prévenu des candidats de chaque nouvelle recherche.
    var surCandidats: (List<CandidatYouTube>) -> Unit = {}

    private val pistes = context.getSharedPreferences("pistes-trouvees", Context.MODE_PRIVATE)

    /** Vrai si le morceau est déjà présent ; il n'est alors pas recherché automatiquement. */
    var present: (String, String) -> Boolean = { _, _ -> false }

    /** Cherche les candidats YouTube Music du morceau et met la réponse en cache.
     *  Les exceptions du client ne sont pas capturées. */
    suspend fun chercher(artiste: String, titre: String): Result<List<CandidatYouTube>> {
        return verrou.withLock {
            val requete = RechercheYouTubeMusic.requete(artiste, titre)
            // The early return leaves withLock, which still releases the lock. An entry is reused
            // for 30 × 60,000 = 1,800,000 ms after it was stored.
            cache[requete]?.takeIf { System.currentTimeMillis() - it.first < 30 * 60_000L }
                ?.let { return Result.success(it.second) }

            val reponse = client.chercher(requete)
            if (!reponse.ok) {
                // Failures and empty answers are never cached, so the next call asks the client
                // again.
                return Result.failure(
                    IllegalStateException("Recherche de piste indisponible (${reponse.code}).")
                )
            }
            val resultats = RechercheYouTubeMusic.lire(reponse.corps)
            if (resultats.isEmpty()) {
                return Result.failure(IllegalStateException("Aucun résultat."))
            }
            cache[requete] = System.currentTimeMillis() to resultats
            // A failing listener must not turn an already cached search into a failure.
            runCatching { surCandidats(resultats) }
            // Borne la taille du cache.
            if (cache.size > 200) {
                // Keys are removed in HashMap iteration order, not by age. The cache goes from 201
                // entries down to 151.
                cache.keys.take(50).toList().forEach { cache.remove(it) }
            }
            Result.success(resultats)
        }
    }

    /**
     * Cherche une piste pour un aimé. S'il a déjà une piste choisie à la main, on
     * propose au besoin une piste de remplacement ; sinon le candidat sûr est lié
     * automatiquement.
     *
     * @return le choix retenu ; null si la recherche a échoué — le rattrapage
     *   retentera plus tard.
     */
    suspend fun traiter(t: TitreAime): ChoixYouTube? {
        // Avant l'appel : un échec compte aussi comme essai.
        noterEssai(t)
        val r = chercher(t.artiste, t.titre).getOrNull() ?: return null
        val choisi = RechercheYouTubeMusic.choisir(t.artiste, t.titre, r)
        val candidat = choisi.sur
        // A manually chosen track is never replaced here; at most a replacement is proposed next
        // to it.
        if (t.youtube != null && !t.youtubeAuto) {
            val autre = RechercheYouTubeMusic.pisteDeRemplacement(t.youtube, r, choisi)
            if (autre != null) aimes.proposerPiste(t.cle, autre.videoId)
        } else if (candidat != null) {
            aimes.lierAuto(t.cle, candidat.videoId)
        }
        return choisi
    }

    /**
     * Piste YouTube du morceau : celle de l'aimé, sinon celle retenue hors des aimés.
     */
    fun lien(artiste: String, titre: String): String? {
        val c = Normalisation.cleAime(artiste, titre)
        // The like's track takes precedence over one stored separately.
        aimes.liste.value.firstOrNull { it.cle == c }?.youtube?.let { return it }
        return PisteRetenue.lien(pistes.getString(c, null))
    }

    /** Origine de la piste du morceau : « choisie », « trouvée automatiquement » ou
     *  null. Un [videoId] passé hors des aimés compte comme un choix. */
    fun sourceLien(artiste: String, titre: String, videoId: String? = null): String? {
        val c = Normalisation.cleAime(artiste, titre)
        // Once the like exists, it alone decides, and the videoId argument is ignored.
        aimes.liste.value.firstOrNull { it.cle == c }?.let { aime ->
            return if (aime.youtube != null) {
                if (aime.youtubeAuto) "trouvée automatiquement" else "choisie"
            } else null
        }
        if (videoId != null) return "choisie"
        val piste = pistes.getString(c, null) ?: return null
        return if (PisteRetenue.choisie(piste)) "choisie" else "trouvée automatiquement"
    }

    /** Retient la piste choisie pour le morceau : sur l'aimé s'il existe, sinon à part. */
    fun retenir(artiste: String, titre: String, videoId: String) {
        // An id that does not match is ignored without any error.
        if (!YouTubeMusic.ID_VIDEO.matches(videoId)) return
        val c = Normalisation.cleAime(artiste, titre)
        // The return leaves retenir, so a like's track is never also written to the separate
        // store.
        aimes.liste.value.firstOrNull { it.cle == c }?.let { aime -> aimes.lier(aime.cle, videoId); return }
        pistes.edit().putString(c, PisteRetenue.choix(videoId)).apply()
    }

    /** Autres versions YouTube Music plausibles pour le morceau. */
    suspend fun versions(artiste: String, titre: String): Result<List<VersionMorceau>> =
        chercher(artiste, titre).map { r ->
            AutresVersions.liste(artiste, titre, r, lien(artiste, titre))
        }

    /** Piste pour le morceau : un aimé passe par [traiter] ; sinon le candidat sûr
     *  est soumis à [PisteRetenue.auto] pour la piste retenue à part. */
    suspend fun chercherPiste(artiste: String, titre: String): ChoixYouTube? {
        val c = Normalisation.cleAime(artiste, titre)
        aimes.liste.value.firstOrNull { it.cle == c }?.let { aime ->
            return traiter(aime)
        }
        val r = chercher(artiste, titre).getOrNull() ?: return null
        val choisi = RechercheYouTubeMusic.choisir(artiste, titre, r)
        val candidat = choisi.sur
        if (candidat != null) {
            val fiche = PisteRetenue.auto(pistes.getString(c, null), candidat.videoId)
            // A null result leaves the stored entry unchanged.
            if (fiche != null) pistes.edit().putString(c, fiche).apply()
        }
        return choisi
    }

    /** Cherche une piste pour chaque nouvel aimé sans piste. */
    fun demarrer() {
        scope.launch {
            // The current list is taken as already known, and drop(1) skips that same value when
            // the flow replays it.
            var connus = aimes.liste.value.map { it.cle }.toSet()
            aimes.liste.drop(1).collect { liste ->
                val nouveaux = liste.filter { it.cle !in connus }
                // Known keys are updated even when ytAuto is off, so likes added meanwhile are
                // left to the catch-up loop.
                connus = liste.map { it.cle }.toSet()
                if (!reglages.ytAuto.value) return@collect
                nouveaux
                    .filter { it.youtube == null && !present(it.artiste, it.titre) }
                    .forEach { runCatching { traiter(it) } }
            }
        }
    }

    private var rattrapage: Job? = null

    /**
     * Rattrapage au premier plan : chaque minute, un aimé à vérifier est recherché.
     * Un nouvel appel annule la boucle précédente.
     */
    fun premierPlan(oui: Boolean) {
        // The previous loop is cancelled first, so a call with false only stops it.
        rattrapage?.cancel()
        if (!oui) return
        rattrapage = scope.launch {
            while (true) {
                // The wait comes first, so the first search runs one minute after entering the
                // foreground.
                delay(60_000L)
                if (!reglages.ytAuto.value) continue
                // At most one like is searched per minute, the first eligible one in list order.
                val aime = aimes.liste.value.firstOrNull { aVerifier(it) } ?: continue
                runCatching { traiter(aime) }
            }
        }
    }

    /**
     * Aimé à rechercher : pas déjà présent, pas essayé depuis une semaine, et sans
     * piste ou avec une piste choisie sans proposition en attente.
     */
    private fun aVerifier(t: TitreAime): Boolean {
        if (present(t.artiste, t.titre)) return false
        // 7 × 24 × 3,600 × 1,000 = 604,800,000 ms. A like never tried reads 0 and so always passes
        // this test.
        if (System.currentTimeMillis() - prefs.getLong(t.cle, 0L) < 7L * 24 * 3_600 * 1_000) return false
        // A manual track without a pending proposal stays eligible for a replacement check.
        return t.youtube == null || (!t.youtubeAuto && t.pisteProposee == null)
    }

    /** Note l'heure de l'essai de recherche pour cet aimé. */
    private fun noterEssai(t: TitreAime) {
        prefs.edit().putLong(t.cle, System.currentTimeMillis()).apply()
    }
}
