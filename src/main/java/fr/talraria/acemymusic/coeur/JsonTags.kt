package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Lecture des valeurs de tags en JSON. Valeurs décodées : null, Boolean, Long, Double, String. */
object JsonTags {

    /** Décodage d'une valeur JSON : chaîne, booléen, entier, ou réel si le nombre a une partie
     *  décimale ou un exposant. */
    fun valeur(e: JsonElement?): Any? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // A quoted value stays a String, so "5" or "true" in quotes is never coerced.
        if (p.isString) return p.content
        p.booleanOrNull?.let { return it }
        val c = p.content
        // décimal ou notation exponentielle ⇒ réel, même à partie fractionnaire nulle
        if (c.any { it == '.' || it == 'e' || it == 'E' }) return p.doubleOrNull
        p.longOrNull?.let { return it }
        // Integers beyond Long range fall back to Double.
        return p.doubleOrNull
    }

    /** « Fausse » : absent, null, "", false, 0. */
    fun vrai(v: Any?): Boolean = when (v) {
        // Only numeric zero is false: the strings "0" and "false" are non-empty, so they count as
        // true.
        null -> false
        is String -> v.isNotEmpty()
        is Boolean -> v
        is Long -> v != 0L
        is Int -> v != 0
        is Double -> v != 0.0
        else -> true
    }

    /** La valeur si elle est vraie, null sinon. */
    fun ou(o: JsonObject?, k: String): Any? = valeur(o?.get(k)).takeIf { vrai(it) }

    /** Conversion texte : Booléen → « True » / « False », le reste par toString(). */
    fun texte(v: Any?): String? = when (v) {
        null -> null
        is Boolean -> if (v) "True" else "False"
        else -> v.toString()
    }

    /** La valeur si elle est décodée en entier, null sinon. */
    fun entierStrict(o: JsonObject?, k: String): Long? = valeur(o?.get(k)) as? Long

    /** Une valeur (texte décodé) = uniquement des chiffres 0-9 ? */
    fun chiffres(v: Any?): Boolean {
        // Long -5 ("-5"), Double 3.0 ("3.0") and booleans fail. The string "007" passes.
        val s = texte(v) ?: return false
        return s.isNotEmpty() && s.all { it in '0'..'9' }
    }

    /** Tableau JSON → ses objets, les autres éléments ignorés. */
    fun objets(e: JsonElement?): List<JsonObject> = (e as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
}
