package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Lecture tolérante d'une valeur texte d'un [JsonObject] : null si la clé manque, n'est pas une
 * chaîne ou est null (pas de coercition numérique/bool — sens différent de `JsonTags.texte`). */
fun JsonObject.chaine(cle: String): String? = (this[cle] as? JsonPrimitive)?.takeIf { it.isString }?.content
