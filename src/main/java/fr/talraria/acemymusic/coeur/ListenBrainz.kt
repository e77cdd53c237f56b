package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Intégration ListenBrainz (scrobble) :
 * `POST https://api.listenbrainz.org/1/submit-listens`.
 *
 * Pure Kotlin : la file, la politique d'envoi, la construction du corps et
 * l'interprétation des réponses vivent ici (testables) ; le réseau reste ailleurs.
 * 400 = lot invalide (rejeté, jeté) ; tout autre code hors 200 = la file
 * est gardée et la prochaine passe réessaie après l'intervalle.
 */
object ListenBrainz {

    /** Taille d'un lot envoyé. */
    const val LOT = 100

    /** Borne dure de la file (les plus vieux sautent d'abord). */
    const val FILE_MAX = 5000

    /** Délai minimal entre deux envois, en secondes (12 h). */
    const val INTERVALLE_S = 12L * 3600L

    /** Seuil minimal d'écoute pour qu'un morceau compte. */
    const val ECOUTE_MIN_S = 30.0

    /** Plafond de la durée d'écoute requise (sinon, la moitié du morceau). */
    const val ECOUTE_ASSEZ_S = 240.0

    const val URL_ENVOI = "https://api.listenbrainz.org/1/submit-listens"
    const val URL_JETON = "https://api.listenbrainz.org/1/validate-token"
    const val PAGE_JETON = "https://listenbrainz.org/settings/"
    const val API = "https://api.listenbrainz.org/1/"

    private val JETON = Regex(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
    )

    /** Un jeton utilisateur est un UUID. */
    fun jetonValide(j: String?): Boolean = j != null && JETON.matches(j.trim())

    /**
     * Politique de mise en file : 30 s mini, et la durée écoutée doit couvrir
     * la moitié du morceau (plafonnée à 4 min) pour compter. `entier` = la piste
     * a été menée jusqu'en fin. Durée inconnue (≤ 0) → le plafond seul s'applique.
     */
    fun compte(ecouteS: Double, dureeMs: Long, entier: Boolean): Boolean {
        // The 30 s floor applies even when the track was played to the end.
        if (ecouteS < ECOUTE_MIN_S) return false
        if (entier) return true
        // A 180000 ms track needs min(240, 180000 / 2000.0) = 90 s, and a 600000 ms track needs
        // min(240, 300) = 240 s.
        val requis = if (dureeMs > 0) minOf(ECOUTE_ASSEZ_S, dureeMs / 2000.0) else ECOUTE_ASSEZ_S
        return ecouteS >= requis
    }

    /**
     * Une écoute en file. `le` (epoch secondes) sert de `listened_at`.
     */
    @Serializable
    data class Ecoute(
        val artiste: String,
        val titre: String,
        val album: String = "",
        val dureeMs: Long = 0,
        val le: Long,
    ) {
        /**
         * The timestamp is part of the key, so replays of the same track at different seconds stay
         * distinct, while the same play queued twice collapses.
         */
        val cle: String get() = "$le|" + CleTitre.cleAime(artiste, titre)
    }

    /** La file persistée. */
    @Serializable
    data class FileEcoutes(
        val ecoutes: List<Ecoute> = emptyList(),
        val dernierEnvoi: Long = 0,
    ) {
        val taille: Int get() = ecoutes.size

        /** Ajoute en bout de file ; clé `(le, artiste|titre)` dédupée ; borne à [FILE_MAX] (les vieux sautent). */
        fun ajouter(e: Ecoute): FileEcoutes {
            // A blank title or an already queued key returns this same instance unchanged.
            if (e.titre.isBlank() || ecoutes.any { it.cle == e.cle }) return this
            // Past FILE_MAX the oldest entries at the head are dropped.
            return copy(ecoutes = (ecoutes + e).takeLast(FILE_MAX))
        }

        /** Le prochain lot à envoyer (les plus anciens d'abord). */
        fun lot(): List<Ecoute> = ecoutes.take(LOT)

        /** Après un envoi réussi de [envoyees] : ces écoutes quittent la file, l'horloge s'arme. */
        fun apresEnvoi(envoyees: List<Ecoute>, maintenant: Long): FileEcoutes {
            // Removal goes by key rather than by position, so listens queued while the batch was
            // in flight stay in the queue.
            val parties = envoyees.mapTo(HashSet()) { it.cle }
            // The send clock restarts at maintenant, so the next send waits at least INTERVALLE_S.
            return FileEcoutes(ecoutes.filterNot { it.cle in parties }, maintenant)
        }

        /** Un envoi peut partir : de quoi envoyer ET délai écoulé. */
        fun aEnvoyer(maintenant: Long): Boolean =
            ecoutes.isNotEmpty() && maintenant - dernierEnvoi >= INTERVALLE_S

        fun serialiser(): String = JSON.encodeToString(serializer(), this)

        companion object {
            // Blank or unreadable text yields an empty queue with dernierEnvoi 0, and any stored
            // listens are lost.
            fun charger(texte: String?): FileEcoutes =
                if (texte.isNullOrBlank()) FileEcoutes()
                else runCatching { JSON.decodeFromString(serializer(), texte) }.getOrElse { FileEcoutes() }
        }
    }

    /**
     * Le corps de `submit-listens` : type `import` et un `listened_at` par écoute,
     * avec les métadonnées du morceau et des `additional_info`.
     */
    fun corps(lot: List<Ecoute>, versionAppli: String): String {
        val payload = JsonArray(lot.map { e ->
            buildJsonObject {
                put("listened_at", e.le)
                put("track_metadata", buildJsonObject {
                    // A blank artist is sent as "Inconnu"; blank titles never enter the queue.
                    put("artist_name", e.artiste.ifBlank { "Inconnu" })
                    put("track_name", e.titre)
                    if (e.album.isNotBlank()) put("release_name", e.album)
                    put("additional_info", buildJsonObject {
                        put("media_player", "acé myMusic")
                        put("submission_client", "acé myMusic")
                        put("submission_client_version", versionAppli)
                        if (e.dureeMs > 0) put("duration_ms", e.dureeMs)
                    })
                })
            }
        })
        return JsonObject(mapOf("listen_type" to JsonPrimitive("import"), "payload" to payload)).toString()
    }

    /** Code HTTP de l'API → avenir du lot. */
    enum class Issue { ENVOYE, REJETE, PLUS_TARD }

    fun issue(code: Int): Issue = when (code) {
        200 -> Issue.ENVOYE
        400 -> Issue.REJETE   // lot invalide : ne rejouerait pas
        else -> Issue.PLUS_TARD // la file reste
    }

    /**
     * Unknown keys in stored text are skipped rather than failing the load, and default values
     * such as an empty album are written out explicitly.
     */
    private val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}
