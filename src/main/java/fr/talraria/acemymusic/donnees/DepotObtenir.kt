package fr.talraria.acemymusic.donnees

import android.content.Context

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ClassementObtenir
import fr.talraria.acemymusic.coeur.DiscogsTags
import fr.talraria.acemymusic.coeur.MusicBrainzTags
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.ReferenceObtenir
import fr.talraria.acemymusic.coeur.ReferenceTitre
import fr.talraria.acemymusic.coeur.ResultatObtenir
import fr.talraria.acemymusic.coeur.YouTubeMusic

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Obtention audio à partir du titre (feature "Obtenir") : assemble la référence MusicBrainz
 * (élargie par Discogs si un jeton est configuré), classe les candidats YouTube contre elle,
 * et retient le choix pour ce couple artiste+titre.
 *
 * La référence MusicBrainz est résolue via le serveur tiers ; Discogs passe par les corrections.
 */
class DepotObtenir(contexte: Context, private val app: RadiosApp) {
    /**
     * The ref:, le: and choix: keys share this one file, keyed by the same normalised
     * artist+title.
     */
    private val prefs = contexte.getSharedPreferences("obtenir-reference", Context.MODE_PRIVATE)
    private val verrou = Mutex()

    data class Obtention(val reference: ReferenceTitre?, val resultat: ResultatObtenir?)

    private fun cle(artiste: String, titre: String) = Normalisation.cleAime(artiste, titre)

    /** Référence servie du cache (sans réseau) — pour l'affichage instantané de la liste. */
    fun enCache(artiste: String, titre: String): ReferenceTitre? {
        val brute = lire(cle(artiste, titre)) ?: return null
        return brute.getOrNull()
    }

    /**
     * Lit le cache pour [k], TTL selon le résultat : une référence TROUVÉE dure 6 mois, une absence
     * (null) 7 jours seulement. `null` = pas de cache (ou périmé) ; le succès porte la
     * référence, ou `null` pour une absence mise en cache.
     */
    private fun lire(k: String): kotlin.Result<ReferenceTitre?>? {
        val json = prefs.getString("ref:$k", null) ?: return null
        // A missing "le:" timestamp reads as 0, so the age is huge and the entry counts as
        // expired.
        val age = System.currentTimeMillis() - prefs.getLong("le:$k", 0L)
        val r = ReferenceObtenir.depuisJson(json)
        val ttl = if (r.getOrNull() != null) TROUVEE_MS else AUCUNE_MS
        return if (r.isSuccess && age < ttl) r else null
    }

    /**
     * Référence MusicBrainz (élargie par Discogs), mise en cache y compris sur l'absence.
     * Sérialisée par [verrou].
     */
    suspend fun reference(artiste: String, titre: String): ReferenceTitre? = verrou.withLock {
        val k = cle(artiste, titre)
        // Absence mise en cache (null) ≠ pas de cache : distinction via le kotlin.Result.
        lire(k)?.let { return it.getOrNull() }
        // Référence via le serveur tiers : recherche « à plat » puis, si elle ne donne rien, repli
        // de groupe. Échec réseau ou code inattendu sur la première requête : rien, sans cache.
        val mbUrl = MusicBrainzTags.urlRecherche(artiste, titre)
        // A 404 still reaches the parser, so an empty search can fall back to the group search or
        // be cached as an absence. Any other code returns null without caching.
        val reponse = runCatching { app.tiers.get(mbUrl) }.getOrNull()
            ?.takeIf { it.code == 200 || it.code == 404 }
            ?: return null
        val meta = ReferenceObtenir.depuisMusicBrainz(reponse.corps, artiste, titre)
            ?: runCatching { app.tiers.get(ReferenceObtenir.urlRepliSingle(mbUrl)) }.getOrNull()
                ?.takeIf { it.code == 200 }?.let { ReferenceObtenir.depuisMusicBrainz(it.corps, artiste, titre) }
        // Élargissement Discogs : les deux appels passent par les corrections, avec le jeton Discogs.
        val jeton = runCatching { app.corrections.etatDiscogs().jeton }.getOrNull()
        val discogs = if (jeton == null) null
        else {
            app.corrections.lireDiscogs(ReferenceObtenir.urlDiscogs(artiste, titre), jeton)
                ?.let { ReferenceObtenir.parutionDiscogs(it, artiste) }
                ?.let { app.corrections.lireDiscogs(DiscogsTags.urlParution(it), jeton) }
                ?.let { ReferenceObtenir.depuisDiscogs(it, artiste, titre) }
        }
        // Discogs counts as consulted exactly when a Discogs token is configured.
        val ref = ReferenceObtenir.combiner(meta, discogs, discogsConsulte = jeton != null)
        // On met aussi en cache l'absence (null) ; le TTL de [lire] raccourcit juste cette absence.
        prefs.edit()
            .putString("ref:$k", ReferenceObtenir.versJson(ref))
            .putLong("le:$k", System.currentTimeMillis())
            .apply()
        purger()
        ref
    }

    /** Choix mémorisé de l'utilisateur pour ce réglage (id vidéo), ou null. */
    fun choisi(artiste: String, titre: String): String? =
        prefs.getString("choix:${cle(artiste, titre)}", null)?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }

    /**
     * This also rewrites the shared "le:" timestamp, which restarts the reference's TTL and its
     * place in the purge order.
     */
    fun retenir(artiste: String, titre: String, videoId: String) {
        // An id that fails ID_VIDEO is silently ignored.
        if (!YouTubeMusic.ID_VIDEO.matches(videoId)) return
        prefs.edit().putString("choix:${cle(artiste, titre)}", videoId)
            .putLong("le:${cle(artiste, titre)}", System.currentTimeMillis()).apply()
    }

    /** Classe les candidats YouTube contre la référence. */
    suspend fun classer(artiste: String, titre: String): Obtention {
        val reference = reference(artiste, titre)
        val candidats = app.youtube.chercher(artiste, titre).getOrNull()
            ?: return Obtention(reference, null)
        val res = ClassementObtenir.classer(reference, artiste, titre, candidats)
        // Sans choix mémorisé, le meilleur candidat est retenu.
        val meilleur = res.meilleur
        // An existing choice is never overwritten by the automatic best candidate.
        if (meilleur != null && choisi(artiste, titre) == null) {
            retenir(artiste, titre, meilleur.videoId)
        }
        return Obtention(reference, res)
    }

    /**
     * La vidéo à ouvrir dans le lecteur interne : le choix mémorisé si présent, sinon le meilleur
     * candidat classé. null si aucun audio à offrir.
     */
    suspend fun aOuvrir(artiste: String, titre: String): String? {
        // A remembered choice answers without any network call.
        choisi(artiste, titre)?.let { return it }
        return classer(artiste, titre).resultat?.meilleur?.videoId
    }

    /** Plafonne le cache ([MAX] entrées) en gardant les plus récentes. */
    private fun purger() {
        // Only keys with a "le:" timestamp count toward MAX. A non-Long value sorts as 0 and is
        // evicted first.
        val t = prefs.all.filterKeys { it.startsWith("le:") }.mapValues { it.value as? Long ?: 0L }
        if (t.size <= MAX) return
        val editeur = prefs.edit()
        // With 2003 timestamps, the 3 oldest are dropped along with their ref: and choix: keys.
        t.entries.sortedBy { it.value }.take(t.size - MAX).forEach { e ->
            val k = e.key.removePrefix("le:")
            editeur.remove("le:$k").remove("ref:$k").remove("choix:$k")
        }
        editeur.apply()
    }

    companion object {
        const val MAX = 2000
        /** TTL d'une référence TROUVÉE : 6 mois. */
        const val TROUVEE_MS = 6L * 30 * 24 * 3600_000
        /** TTL d'une absence (null) : 7 jours. */
        const val AUCUNE_MS = 7L * 24 * 3600_000
    }
}
