/*
 * Models a Wikipedia summary block that converts to and from JSON. versJson writes the state, then
 * the content fields only for the OK state. depuisJson reads every key back and restores the
 * default licence values when they are absent.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Résumé Wikipédia : sujet, titre, résumé et lien vers l'article d'origine,
 *  avec sa licence (CC BY-SA 4.0 par défaut). */
data class BlocWikipedia(
    override val etat: EtatBloc,
    override val raison: String? = null,
    val sujet: String? = null,
    val langue: String? = null,
    val titre: String? = null,
    val resume: String? = null,
    val url: String? = null,
    val licence: String = "CC BY-SA 4.0",
    val licenceUrl: String = "https://creativecommons.org/licenses/by-sa/4.0/deed.fr",
    override val le: Long? = null,
) : BlocFiche {
    override fun versJson(): JsonObject = buildJsonObject {
        put("etat", etat.code)
        raison?.let { put("raison", it) }
        // Blocks in any other state carry only etat, raison and le, so content set on a non-OK
        // block is lost after a round trip.
        if (etat == EtatBloc.OK) {
            // Null content values are written as JSON null rather than omitted, unlike raison and
            // le, which are skipped when null.
            put("sujet", sujet)
            put("langue", langue)
            put("titre", titre)
            put("resume", resume)
            put("url", url)
            put("licence", licence)
            put("licence_url", licenceUrl)
        }
        le?.let { put("le", it) }
    }

    companion object {
        /** Null si l'état est absent ou inconnu. */
        fun depuisJson(o: JsonObject): BlocWikipedia? {
            val etat = EtatBloc.de(o.chaineN("etat")) ?: return null
            // The licence fallbacks repeat the constructor defaults, so JSON written without
            // licence keys reads back with the same licence.
            return BlocWikipedia(
                etat = etat,
                raison = o.chaineN("raison"),
                sujet = o.chaineN("sujet"),
                langue = o.chaineN("langue"),
                titre = o.chaineN("titre"),
                resume = o.chaineN("resume"),
                url = o.chaineN("url"),
                licence = o.chaineN("licence") ?: "CC BY-SA 4.0",
                licenceUrl = o.chaineN("licence_url")
                    ?: "https://creativecommons.org/licenses/by-sa/4.0/deed.fr",
                le = o.entier("le"),
            )
        }
    }
}
