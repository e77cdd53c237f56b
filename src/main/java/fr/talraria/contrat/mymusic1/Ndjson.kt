package fr.talraria.contrat.mymusic1

import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sérialisation NDJSON d'une table, une ligne par enregistrement.
 */
object Ndjson {

    /**
     * element() throws on any value type it does not list.
     */
    fun ligne(valeurs: Map<String, Any?>): String =
        JsonObject(valeurs.mapValues { (_, v) -> element(v) }).toString()

    /**
     * Not an exact inverse of ligne(): an Int comes back as Long, a Float as Double, and any
     * object is read as base64 bytes.
     */
    fun lire(ligne: String): Map<String, Any?> =
        Json.parseToJsonElement(ligne).jsonObject.mapValues { (_, v) -> valeur(v) }

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        // Les entiers sont toujours écrits comme des Long.
        is Int -> JsonPrimitive(v.toLong())
        is Long -> JsonPrimitive(v)
        is Float -> reel(v.toDouble())
        is Double -> reel(v)
        is String -> JsonPrimitive(v)
        // Les octets partent en base64 dans un objet { "base64": ... }.
        is ByteArray -> JsonObject(mapOf("base64" to JsonPrimitive(Base64.getEncoder().encodeToString(v))))
        else -> throw IllegalArgumentException("type non exportable : ${v::class.simpleName}")
    }

    /**
     * Example: 3.0 is written "3.0" and 1.0E20 stays "1.0E20"; both are read back as Double.
     */
    private fun reel(d: Double): JsonElement {
        // NaN et infinis n'existent pas en JSON.
        require(!d.isInfinite() && !d.isNaN()) { "réel non fini" }
        // JSON ne distingue pas de quelle colonne vient un nombre : un réel entier garde
        // son « .0 » pour être relu comme réel.
        val nombre = if (d % 1.0 == 0.0 && d.toString().contains('E').not()) "%.1f".format(Locale.ROOT, d) else d.toString()
        return JsonUnquoted.nombre(nombre)
    }

    private fun valeur(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> Base64.getDecoder().decode(e["base64"]!!.jsonPrimitive.content)
        is JsonPrimitive -> when {
            // A quoted string stays a string even when it looks like a number, such as "42".
            e.isString -> e.content
            // Sans point ni exposant : entier ; sinon réel (le « .0 » écrit par reel() le reste).
            !(e.content.contains('.') || e.content.contains('e') || e.content.contains('E')) -> e.content.toLong()
            else -> e.content.toDouble()
        }
        else -> throw IllegalArgumentException("valeur illisible : $e")
    }
}
