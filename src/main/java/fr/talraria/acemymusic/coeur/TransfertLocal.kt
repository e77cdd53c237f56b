package fr.talraria.acemymusic.coeur

import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Contrat partagé PC ↔ téléphone pour le transfert local.
 * Tout ce module est PUR : aucun accès réseau, disque ni UI.
 */
object TransfertLocal {
    /** Schéma du code d'appairage. */
    const val SCHEMA = "acewebradio-transfert"
    const val VERSION = 1
    const val PORT_DEFAUT = 8798
    const val SOUS_DOSSIER = "acemymusic"

    /** Adresse de bouclage acceptée en plus des adresses privées. */
    const val BOUCLE_LOCALE = ""

    /** Plafonds de taille. */
    const val TAILLE_FICHIER_MAX = 500L * 1024 * 1024
    const val TAILLE_IMAGE_MAX = 5 * 1024 * 1024

    /** Découpage des reprises : jamais de fichier d'un coup en mémoire. */
    const val MORCEAU_MAX = 8 * 1024 * 1024

    /** Délai entre deux relectures des demandes. */
    const val RELECTURE_DEMANDES_MS = 10_000L

    val EXTENSIONS_AUDIO = setOf("", "", "", "", "", "", "", "")
    val TYPES_AUDIO = mapOf(
        "" to "audio/mpeg", ".flac" to "audio/flac", ".ogg" to "audio/ogg",
        "" to "audio/ogg", ".opus" to "audio/ogg", "" to "audio/mp4",
        "" to "", ".wav" to "audio/wav",
    )

    // ── appariement ──────────────────────────────────────────────────────────

    /** Lit le texte d'un code d'appairage. Null si ce n'est pas un code
     *  d'appairage valable. */
    fun lireAppairage(texte: String?): TexteAppairage? {
        if (texte == null) return null
        val t = texte.trim()
        if (!t.startsWith("$SCHEMA:$VERSION?")) return null
        val champs = t.substringAfter('?').split(*charArrayOf()).mapNotNull { paire ->
            val cle = paire.substringBefore('=', "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            cle to runCatching { URLDecoder.decode(paire.substringAfter('='), "UTF-8") }.getOrNull()
        }.toMap()
        val ip = champs[""]?.removePrefix("[")?.removeSuffix("]") ?: return null
        val port = champs[""]?.toIntOrNull()?.takeIf { it in 1024..65535 } ?: return null
        val empreinte = champs[""]?.lowercase()?.takeIf { it.matches(HEX64) } ?: return null
        val jeton = champs[""]?.takeIf { it.matches(JETON) } ?: return null
        // Le jeton n'est envoyé que vers une adresse privée ou l'adresse de
        // bouclage locale.
        if (!adressePrivee(ip) && ip != BOUCLE_LOCALE) return null
        val nom = champs[""] ?: ""
        // Nom affiché : nettoyé, borné à 80 caractères.
        val nomNettoye = nom.replace(Regex(""), " ").trim().take(80)
        val nomPc = if (nomNettoye.isEmpty()) "" else nomNettoye
        return TexteAppairage(ip, port, empreinte, jeton, nomPc)
    }

    /** Vrai pour une IPv4 privée (10/8, 172.16/12, 192.168/16, 169.254/16)
     *  ou une IPv6 locale (fd00::/8, fe80::/10) ; la zone après « % » est
     *  ignorée. */
    fun adressePrivee(h: String): Boolean {
        val hote = h.substringBefore('%')
        if (Regex("").matches(hote)) {
            val octets = hote.split(*charArrayOf()).map { it.toInt() }
            if (octets.any { it > 255 }) return false
            return octets[0] == 10 ||
                (octets[0] == 172 && octets[1] in 16..31) ||
                (octets[0] == 192 && octets[1] == 168) ||
                (octets[0] == 169 && octets[1] == 254)
        }
        if (':' in hote && Regex("").matches(hote)) {
            val premier = hote.substringBefore(':')
            if (premier.isEmpty()) return false
            val groupe = premier.toIntOrNull(16) ?: return false
            return (groupe and 0xff00) == 0xfd00 || (groupe and 0xffc0) == 0xfe80
        }
        return false
    }

    // ── transfert ────────────────────────────────────────────────────────────

    /** SHA-256 des octets, en hexadécimal. */
    fun sha256Hex(o: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(o)
        .joinToString("") { "".format(it) }

    /** SHA-256 du certificat DER. */
    fun empreinte(der: ByteArray): String = sha256Hex(der)

    /** Clé souple « artistes triés | titre normalisé ». */
    fun cleSouple(artiste: String, titre: String): String =
        Correspondance.artistes(artiste).sorted().joinToString(",") + "|" + Correspondance.titre(titre)

    /** Nom de fichier nettoyé : dernier segment du chemin, caractères
     *  interdits remplacés, extension en minuscules et connue. Null si le
     *  nom ne survit pas (base blanche, extension absente ou inconnue).
     *  Borné à 180 caractères au total. */
    fun nomPropre(nom: String?, extensions: Set<String> = EXTENSIONS_AUDIO): String? {
        if (nom == null) return null
        val derniere = nom.replace('\\', '/').substringAfterLast('/')
        val nomSansInterdits = derniere.replace(INTERDITS, " ")
            .split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ").trim(*charArrayOf())
        val point = nomSansInterdits.lastIndexOf('.')
        if (point <= 0) return null
        val base = nomSansInterdits.substring(0, point)
        val ext = nomSansInterdits.substring(point).lowercase()
        if (ext !in extensions || base.isBlank()) return null
        return base.take(180 - ext.length).trimEnd(*charArrayOf()) + ext
    }

    /** « nom (2).ext » tant que `existe` dit oui — jamais d'écrasement
     *  silencieux. */
    fun nomLibre(nom: String, existe: (String) -> Boolean): String {
        val point = nom.lastIndexOf('.').let { if (it <= 0) nom.length else it }
        val base = nom.substring(0, point)
        val ext = nom.substring(point)
        var n = 1
        while (true) {
            val candidat = if (n == 1) nom else "$base ($n)$ext"
            if (!existe(candidat)) return candidat
            n++
        }
    }

    /** Type d'image déduit du contenu réel — jamais de l'extension déclarée. */
    fun typeImage(o: ByteArray): String? = when {
        o.size >= 8 && o[0] == 0x89.toByte() && o[1] == 0x50.toByte() && o[2] == 0x4E.toByte() && o[3] == 0x47.toByte() -> "image/png"
        o.size >= 3 && o[0] == 0xFF.toByte() && o[1] == 0xD8.toByte() && o[2] == 0xFF.toByte() -> "image/jpeg"
        o.size >= 12 && String(o, 0, 4, Charsets.US_ASCII) == "RIFF" && String(o, 8, 4, Charsets.US_ASCII) == "" -> ""
        else -> null
    }

    /** Pochette reçue : null si acceptable, sinon le code de refus (taille,
     *  type réel, ou sha256 différent du sha256 **déclaré**). */
    fun refusImage(o: ByteArray, sha256: String?): String? = when {
        o.size > TAILLE_IMAGE_MAX -> "trop_gros"
        typeImage(o) == null -> "type_refuse"
        sha256 != null && sha256Hex(o) != sha256 -> "sha256_different"
        else -> null
    }

    /** Vrai si la pochette d'ici, choisie (non automatique), est plus récente
     *  que celle reçue et que la réception n'est pas confirmée. */
    fun plusRecenteIci(leIci: Long?, automatiqueIci: Boolean, leRecue: Long, confirmer: Boolean): Boolean =
        leIci != null && !automatiqueIci && leIci > leRecue && !confirmer

    /** Plages de reprise : morceaux d'au plus `max` octets depuis `depuis`
     *  (inclus). */
    fun morceaux(taille: Long, depuis: Long, max: Int = MORCEAU_MAX): List<LongRange> {
        val res = mutableListOf<LongRange>()
        var debut = depuis.coerceAtLeast(0L)
        while (debut < taille) {
            val fin = minOf(taille, debut + max)
            res += debut until fin
            debut = fin
        }
        return res
    }

    /** En-tête Content-Range d'une plage inclusive (bytes a-b/total). */
    fun contentRange(p: LongRange, taille: Long) = "bytes ${p.first}-${p.last}/$taille"

    // ── décodage du protocole ────────────────────────────────────────────────

    private fun JsonObject.readLong(k: String): Long? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    private fun JsonObject.readString(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Décode la liste des musiques. Les entrées sans id valable sont
     *  écartées ; `calcul_en_cours` vient de la même réponse. */
    fun lireMusiques(texte: String): Pair<List<MusiqueTransfert>, Boolean>? {
        val racine = analyser(texte)?.objet() ?: return null
        val liste = (racine["musiques"] as? JsonArray) ?: return null
        val musiques = liste.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            MusiqueTransfert(
                o.readString("")?.takeIf { it.matches(ID) } ?: return@mapNotNull null,
                o.readString("") ?: "",
                o.readString("") ?: "",
                o.readString("artiste") ?: "",
                o.readString("titre") ?: "",
                o.readLong("taille") ?: 0L,
                o.readLong("duree"),
                o.readString("sha256")?.takeIf { it.matches(HEX64) },
                o.readLong("modifie") ?: 0L,
            )
        }
        val calcul = (racine["calcul_en_cours"] as? JsonPrimitive)?.content == "true"
        return musiques to calcul
    }

    /** Décode la réponse de comparaison. */
    fun lireComparaison(texte: String): Comparaison? {
        val racine = analyser(texte)?.objet() ?: return null
        val doublons = (racine["doublons"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            Triple(
                o.readString("") ?: "",
                o.readString("") ?: return@mapNotNull null,
                o.readString("appareil") ?: return@mapNotNull null,
            )
        } ?: emptyList()
        fun ids(k: String) = (racine[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        return Comparaison(ids("pc_seulement"), ids("appareil_seulement"), doublons, (racine.readLong("identiques") ?: 0L).toInt())
    }

    /** Décode la liste des images. */
    fun lireImages(texte: String): List<ImageTransfert>? {
        val racine = analyser(texte)?.objet() ?: return null
        val liste = (racine["images"] as? JsonArray) ?: return null
        return liste.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            ImageTransfert(
                o.readString("")?.takeIf { it.matches(ID) } ?: return@mapNotNull null,
                o.readString("source")?.takeIf { it == "choisie" || it == "cache" } ?: return@mapNotNull null,
                o.readString(""),
                o.readString("artiste") ?: "",
                o.readString("titre") ?: "",
                o.readString("url"),
                o.readString("type") ?: "",
                o.readLong("taille") ?: 0L,
                o.readString("sha256") ?: "",
                o.readLong("") ?: 0L,
            )
        }
    }

    /** Décode les demandes de transfert (sans doublons par liste). */
    fun lireDemandes(texte: String): DemandesTransfert? {
        val racine = analyser(texte)?.objet() ?: return null
        fun ids(k: String, champ: String) = (racine[k] as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.readString(champ) }?.distinct() ?: emptyList()
        return DemandesTransfert(
            ids("vers_appareil", ""), ids("vers_pc", ""),
            ids("images_vers_appareil", ""), ids("images_vers_pc", ""),
        )
    }

    // ── messages ─────────────────────────────────────────────────────────────

    /** Code HTTP et code d'erreur → message affichable. */
    fun message(code: Int, erreur: String?): String = when {
        code == 0 -> "PC injoignable sur le réseau local (programme fermé, transferts désactivés ou pare-feu)."
        erreur == "cle_invalide" -> "Ce téléphone n'est plus reconnu par le PC : appairez-le de nouveau."
        erreur == "jeton_invalide" -> "Code d'appairage inconnu, expiré ou déjà utilisé : affichez-en un nouveau sur le PC."
        erreur == "reseau_refuse" || code == 403 -> "Le PC refuse ce réseau (réseau local seulement)."
        erreur == "desactive" || code == 503 -> "Les transferts sont désactivés sur le PC (Réglages → Avancé)."
        code == 429 -> "Le PC demande de patienter (trop de requêtes ou quota du jour)."
        erreur == "sha256_different" -> "Fichier abîmé pendant le transfert (empreinte différente)."
        erreur == "trop_gros" || code == 413 -> "Fichier trop gros."
        erreur == "nom_refuse" -> "Nom de fichier ou extension refusés par le PC."
        erreur == "type_refuse" -> "Type d'image refusé (PNG, JPEG ou WebP)."
        erreur == "plus_recente" -> "Le PC a une pochette choisie plus récente pour ce titre."
        else -> "Le PC répond $code${erreur?.let { " ($it)" } ?: ""}."
    }

    private val HEX64 = Regex("")
    private val JETON = Regex("")
    private val ID = Regex("")
    private val INTERDITS = Regex("")
}
