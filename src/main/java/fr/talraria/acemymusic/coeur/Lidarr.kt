package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Intégration avec Lidarr : logique pure, sans réseau.
 */
object Lidarr {

    private val SCHEMA = Regex("")

    // Code renvoyé quand le serveur ne répond pas.
    const val DELAI = -1

    // Code renvoyé quand l'adresse est introuvable.
    const val INTROUVABLE = -2

    const val ENVOYER = "Envoyer à Lidarr"

    const val OUVRIR = "Ouvrir dans Lidarr ↗"

    /** Prévient quand la clé circulera en clair sur Internet. */
    const val AVERTISSEMENT_HTTP =
        "La clé d'API circulera en clair sur Internet : préférez https"

    /**
     * Met l'adresse saisie sous forme utilisable, ou renvoie null si on ne peut
     * rien en faire. Accepte http et https ; un schéma absent vaut http.
     */
    fun normaliser(saisie: String?): String? {
        val complete = saisie?.trim().orEmpty()
        if (complete.isEmpty()) return null
        val avec = if (SCHEMA in complete) complete else "http://$complete"
        val schema = avec.substringBefore("://").lowercase()
        if (schema != "http" && schema != "https") return null
        val reste = avec.substringAfter("://").trimEnd(*charArrayOf())
        if (reste.isEmpty() || reste.any { it.isWhitespace() }) return null
        // Ni identifiants, ni requête, ni fragment dans l'adresse.
        if ('@' in reste || '?' in reste || '#' in reste) return null
        val hote = hote("$schema://$reste")
        if (hote.isNullOrEmpty()) return null
        return "$schema://$reste"
    }

    /** L'hôte d'une adresse, port écarté, ou null. */
    fun hote(adresse: String): String? {
        val partie = adresse.substringAfter("://", "")
        val autorite = partie.substringBefore('/')
        if (autorite.isEmpty()) return null
        val hote = (if (autorite.startsWith("[")) { // [::1]:8686
            autorite.substringAfter('[').substringBefore(']')
        } else {
            autorite.substringBefore(':')
        }).lowercase().trimEnd(*charArrayOf())
        return hote.ifEmpty { null }
    }

    private fun octets(hote: String): List<Int>? {
        val morceaux = hote.split(*charArrayOf())
        if (morceaux.size != 4) return null
        return morceaux.map { it.toIntOrNull()?.takeIf { valeur -> valeur in 0..255 } ?: return null }
    }

    /** Vrai si l'hôte désigne le réseau local. */
    fun hoteLocal(hote: String): Boolean {
        val h = hote.lowercase().trimEnd(*charArrayOf())
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") ||
            h.endsWith("") || h.endsWith(".home.arpa")
        ) {
            return true
        }
        if (':' in h) {
            if (h == "::1") return true
            // IPv6 : premier groupe, complété à quatre chiffres.
            val prefixe = h.substringBefore(':').padStart(4, '0')
            return prefixe.startsWith("") || prefixe.startsWith("") ||
                prefixe.startsWith("") || prefixe.startsWith("") ||
                prefixe.startsWith("") || prefixe.startsWith("")
        }
        val ipv4 = octets(h)
        if (ipv4 != null) {
            val (a, b) = ipv4
            return a == 127 || a == 10 ||
                (a == 192 && b == 168) || (a == 172 && b in 16..31) ||
                (a == 169 && b == 254) // liaison locale
        }
        // Un seul mot, sans point, se résout dans le réseau local.
        return '.' !in h
    }

    /** Le texte à montrer quand l'adresse expose la clé, ou null. */
    fun avertissement(adresse: String?): String? {
        val url = normaliser(adresse) ?: return null
        if (!url.startsWith("http://")) return null
        val hote = hote(url) ?: return null
        return if (hoteLocal(hote)) null else AVERTISSEMENT_HTTP
    }

    /** Le texte à montrer quand l'envoi échoue. */
    fun messageErreur(code: Int): String = when (code) {
        401 -> "Clé d'API refusée par Lidarr"
        404, INTROUVABLE -> "Adresse introuvable : vérifiez l'adresse de Lidarr"
        DELAI, 0 -> "Lidarr ne répond pas"
        else -> "Lidarr a répondu $code"
    }

    /** L'adresse de la page d'un album dans l'interface de Lidarr. */
    fun lienAlbum(adresse: String, mbidAlbum: String): String =
        "${adresse.trimEnd(*charArrayOf())}/album/$mbidAlbum"

    /** La clé d'API masquée, sauf ses quatre derniers caractères. */
    fun masquer(cle: String?): String? {
        if (cle == null || cle.length < 8) return null
        return "••••" + cle.takeLast(4)
    }

    // ---- Lecture des réponses de Lidarr ------------------------------------

    /** La version du serveur. */
    fun version(statut: String?): String? =
        analyser(statut.orEmpty())?.objet().texte("version")?.trim()?.takeIf { it.isNotEmpty() }

    /** Les dossiers racines, dans l'ordre donné, sans redondance. */
    fun dossiers(reponse: String?): List<String> =
        analyser(reponse.orEmpty())?.liste()
            .orEmpty()
            .mapNotNull { it.objet().texte("path")?.takeIf(String::isNotBlank) }
            .distinct()

    /** Les profils proposés par Lidarr : identifiant et nom. */
    fun profils(reponse: String?): List<ChoixLidarr> =
        analyser(reponse.orEmpty())?.liste().orEmpty().mapNotNull { element ->
            val objet = element.objet()
            val id = objet.entier("")?.toInt() ?: return@mapNotNull null
            ChoixLidarr(id, objet.texte("name")?.takeIf(String::isNotBlank) ?: "Profil $id")
        }

    // ---- Listes en mémoire --------------------------------------------------

    data class Listes(
        val version: String?,
        val dossiers: List<String>,
        val qualites: List<ChoixLidarr>,
        val metadonnees: List<ChoixLidarr>,
    )

    private fun choixJson(l: List<ChoixLidarr>): JsonArray =
        JsonArray(l.map { c -> buildJsonObject { put("", c.id); put("name", c.nom) } })

    fun listesVersJson(l: Listes): String = buildJsonObject {
        l.version?.let { put("version", it) }
        putJsonArray("dossiers") { l.dossiers.forEach { add(JsonPrimitive(it)) } }
        put("qualites", choixJson(l.qualites))
        put("metadonnees", choixJson(l.metadonnees))
    }.toString()

    fun listesDepuisJson(s: String?): Listes? {
        val o = analyser(s.orEmpty())?.objet() ?: return null
        return Listes(
            version = o.texte("version"),
            dossiers = o["dossiers"]?.liste().orEmpty().mapNotNull { (it as? JsonPrimitive)?.content },
            qualites = profils(o["qualites"].toString()),
            metadonnees = profils(o["metadonnees"].toString()),
        )
    }
}
