package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Fiche d'un titre : une sous-structure de données par palier.
 *   - [credits] : crédits (et albums)
 *   - [wikipedia] : notes Wikipédia
 *   - [liens] : liens
 * En cas de palier raté, le bloc associé est absent de la fiche.
 */
data class Fiche(
    val artiste: String,
    val titre: String,
    val credits: BlocCredits? = null,
    val wikipedia: BlocWikipedia? = null,
    val liens: BlocLiens? = null,
) {
    /** Durées de fraîcheur du cache selon l'état du bloc. */
    companion object {
        /** État OK -> 30 j. */
        const val DUREE_OK_S = 2_592_000L

        /** État "introuvable" -> 24 h. */
        const val DUREE_INTROUVABLE_S = 86_400L

        /** Autres états -> 10 min. */
        const val DUREE_INDISPONIBLE_S = 600L

        /** Version du format JSON ; une fiche d'un autre format est ignorée. */
        const val FORMAT = 4

        /**
         * Null when the text is not a JSON object or its format differs from FORMAT.
         */
        fun lire(texte: String): Fiche? = depuisJson(analyser(texte)?.objet())

        fun depuisJson(o: JsonObject?): Fiche? {
            if (o == null) return null
            // A missing or non-integer "format" is rejected as well, so fiches stored under
            // another format are dropped.
            if (o.entier("format") != FORMAT.toLong()) return null
            val crediets = o["credits"]?.objet()?.let(BlocCredits::depuisJson)
            // Albums are read from the top level but attached to the credits block; without
            // credits they are not kept.
            val creditEtAlbum =
                crediets?.copy(
                    albums = Albums.depuisJson(o["albums"]?.objet()),
                )
            // A missing artist or titre becomes an empty string.
            return Fiche(
                artiste = o.chaineN("artiste") ?: "",
                titre = o.chaineN("titre") ?: "",
                credits = creditEtAlbum,
                wikipedia = o["wikipedia"]?.objet()?.let(BlocWikipedia::depuisJson),
                liens = BlocLiens.depuisJson(o["liens"]?.objet()),
            )
        }
    }

    fun versJson(): JsonObject =
        buildJsonObject {
            put(
                "format",
                FORMAT,
            )
            put(
                "artiste",
                artiste,
            )
            put(
                "titre",
                titre,
            )
            credits?.let { c ->
                put(
                    "credits",
                    c.versJson(),
                )
                // Albums are written beside credits, not inside, and only when credits exist,
                // mirroring depuisJson.
                c.albums?.let { a -> put("albums", a.versJson()) }
            }
            wikipedia?.let { put("wikipedia", it.versJson()) }
            liens?.let { put("liens", it.versJson()) }
        }

    /** Vrai si le bloc est daté et que son âge reste sous la durée de fraîcheur de son état. */
    fun frais(
        bloc: BlocFiche?,
        maintenantS: Long,
    ): Boolean {
        // An absent or undated block is never fresh.
        val le = bloc?.le ?: return false
        val duree =
            when (bloc.etat) {
                EtatBloc.OK -> DUREE_OK_S
                EtatBloc.INTROUVABLE -> DUREE_INTROUVABLE_S
                else -> DUREE_INDISPONIBLE_S
            }
        // Age must be non-negative and strictly below the duration. An OK block dated 1000 stays
        // fresh until 2_593_000, exclusive. A block dated in the future is not fresh.
        return (maintenantS - le) in 0L..<duree
    }
}
