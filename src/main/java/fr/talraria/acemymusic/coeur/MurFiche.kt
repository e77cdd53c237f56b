/*
 * Turns Personne and CibleWikimedia into JSON objects and reads them back. cible writes either a
 * QID alone or a language and title pair. lireCible reads them the same way: a qid wins, and
 * otherwise both langue and titre are required.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sérialisation JSON de [Personne] et [CibleWikimedia], et leur relecture.
 */
internal fun personne(p: Personne): JsonObject = buildJsonObject {
    put("nom", p.nom)
    put("mbid", p.mbid)
}

internal fun cible(c: CibleWikimedia): kotlinx.serialization.json.JsonElement = buildJsonObject {
    // Le QID suffit à désigner la cible ; sinon la langue et le titre.
    if (c.qid != null) {
        put("qid", c.qid)
    } else {
        put("langue", c.langue)
        put("titre", c.titre)
    }
}

/**
 * A missing "nom" yields null; mbid stays optional.
 */
internal fun lirePersonne(o: JsonObject?): Personne? =
    o.chaineN("nom")?.let { Personne(nom = it, mbid = o.chaineN("mbid")) }

internal fun lireCible(o: JsonObject?): CibleWikimedia? {
    if (o == null) return null
    val qid = o.chaineN("qid")
    if (qid != null) return CibleWikimedia(qid = qid)
    val langue = o.chaineN("langue") ?: return null
    val titre = o.chaineN("titre") ?: return null
    return CibleWikimedia(langue = langue, titre = titre)
}

/**
 * A null receiver gives null without calling chaine.
 */
fun JsonObject?.chaineN(cle: String): String? = this?.let { it.chaine(cle) }
