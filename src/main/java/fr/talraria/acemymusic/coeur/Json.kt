package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Instance partagée : ignore les clés inconnues, sans mode lenient. */
val json: Json = Json {
    // Extra fields in the input do not make decoding fail.
    ignoreUnknownKeys = true
    isLenient = false
}

/** Le texte analysé en JSON, ou null s'il est illisible. */
fun analyser(texte: String): JsonElement? = try {
    // Any parse error gives null instead of throwing.
    json.parseToJsonElement(texte)
} catch (e: Exception) {
    null
}

fun JsonElement.objet(): JsonObject? = this as? JsonObject

fun JsonElement.liste(): JsonArray? = this as? JsonArray

/**
 * Numbers and booleans come back as their raw text ("12", "true"), unlike `chaine`.
 */
fun JsonObject?.texte(cle: String): String? = (this?.get(cle) as? JsonPrimitive)
    ?.let { if (it is JsonNull) null else it.content }

fun JsonObject?.entier(cle: String): Long? {
    val p = this?.get(cle) as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    // Long first to keep full precision. A double is then truncated toward zero ("3.9" → 3), and
    // the last step accepts padded text (" 42 " → 42).
    p.longOrNull?.let { return it }
    p.doubleOrNull?.let { return it.toLong() }
    return p.content.trim().toLongOrNull()
}

fun JsonObject?.reel(cle: String): Double? {
    val p = this?.get(cle) as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    return p.doubleOrNull ?: p.content.trim().toDoubleOrNull()
}

/** Champ booléen : true/false, ou un entier (non nul ⇒ true). Absent/illisible → false. */
fun JsonObject?.booleen(cle: String): Boolean {
    val p = this?.get(cle) as? JsonPrimitive ?: return false
    if (p is JsonNull) return false
    p.booleanOrNull?.let { return it }
    // Anything else reads false: "1" → true, but 1.5 or "yes" → false.
    return (p.longOrNull ?: 0L) != 0L
}

/** L'URL nettoyée si elle commence par `https://`, fait au plus 1024 caractères, a un hôte non
 *  vide sans `@` (pas de userinfo) et ne contient aucun blanc ; null sinon. */
fun urlHttpsSure(u: String?): String? {
    val s = u?.trim() ?: ""
    if (!s.startsWith("https://", ignoreCase = true) || s.length > 1024) return null
    val hote = s.substring(8).substringBefore('/').substringBefore('?').substringBefore('#')
    if (hote.isEmpty() || '@' in hote) return null
    if (s.any { it.isWhitespace() }) return null
    return s
}
