package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * La recherche de tags sur Discogs : une requête de recherche des parutions, puis la
 * notice de chacune, convertie en proposition. Du pur mapping de flux JSON.
 *
 * La notice contient les styles et les genres.
 */
object DiscogsTags {

    const val API = "https://api.discogs.com/"
    const val INSCRIPTION = "https://www.discogs.com/settings/developers"

    /** Si le quota restant tombe à zéro, on attend ce délai. */
    const val PAUSE_LIMITE_MS = 60_000L

    /** Nombre de parutions lues par recherche. */
    const val PARUTIONS = 2

    // =====================================================================
    //  URLs
    // =====================================================================

    fun urlRecherche(requete: RequeteTags): String? {
        val titre = requete.titre
        if (titre.isNullOrEmpty()) return null  // pas de recherche sans titre
        val p = buildList {
            add("type" to "release")
            add("track" to titre)
            // Five results are requested, but only the first PARUTIONS ids are kept.
            add("per_page" to "5")
            val artiste = requete.artiste
            if (!artiste.isNullOrEmpty()) add("artist" to artiste)
        }
        return API + "database/search?" + SourcesTags.parametres(p)
    }

    fun urlParution(id: Long): String = API + "releases/$id"

    fun entetes(jeton: String, version: String): Map<String, String> = mapOf(
        "User-Agent" to "ace-mymusic-android/$version (contact@mail.example)",
        "Accept" to "application/json",
        "Authorization" to "Discogs token=$jeton",
    )

    /**
     * La pause à observer d'après le quota restant : zéro ou moins → [PAUSE_LIMITE_MS].
     * Absence d'en-tête ou valeur illisible = on ne sait pas, pas de pause.
     */
    fun pauseLimiteMs(restantes: String?): Long =
        if ((restantes?.trim()?.toIntOrNull() ?: 1) <= 0) PAUSE_LIMITE_MS else 0L

    fun messageErreur(code: Int): String? = when (code) {
        401 -> "Discogs : jeton refusé"
        429 -> "Discogs : trop de requêtes, réessayez dans une minute"
        404 -> null  // pas de message
        else -> "Discogs : HTTP $code"
    }

    // =====================================================================
    //  Mapping (pur)
    // =====================================================================

    fun parutionsRecherche(texte: String?): List<Long> =
        JsonTags.objets(analyser(texte ?: "")?.objet()?.get("results"))
            .mapNotNull { JsonTags.entierStrict(it, "id") }
            .take(PARUTIONS)

    /**
     * Les « artistes » d'une notice brute : on préfère l'*anv* au *name*, on enlève le
     * **suffixe numérique** que Discogs ajoute aux homonymes (« Dead Can Dance (3) »), et
     * on relie les noms par leurs jointures.
     */
    fun artistes(liste: JsonElement?): String = buildString {
        for (a in JsonTags.objets(liste)) {
            val nom = JsonTags.ou(a, "anv") ?: JsonTags.ou(a, "name") ?: continue
            // An entry is kept only if its "name" passes JsonTags.vrai, even when "anv" supplies
            // the text.
            if (!JsonTags.vrai(JsonTags.valeur(a["name"]))) continue
            val nettoye = JsonTags.texte(nom)!!.replace(NUMERO, "")
            val jointure = (JsonTags.texte(JsonTags.ou(a, "join")) ?: "").trim()
            append(nettoye).append(
                when {
                    // For example, A joined by "&" then "B (2)" with no join gives "A & B ", and a
                    // "," join gives "A, B ".
                    jointure.isNotEmpty() && jointure != "," -> " $jointure "
                    jointure == "," -> ", "
                    else -> " "
                }
            )
        }
    }.split(BLANCS).filter { it.isNotEmpty() }.joinToString(" ").trim(' ', ',')

    /** Une notice Discogs → proposition (null si aucune piste exploitable). */
    fun depuisParution(texte: String?, requete: RequeteTags): PropositionTags? {
        val r = analyser(texte ?: "")?.objet() ?: return null
        // An entry without "type_" counts as a track. Entries with any other type are left out of
        // both the choice and the totals.
        val pistes = JsonTags.objets(r["tracklist"]).filter { (JsonTags.ou(it, "type_") ?: "track") == "track" }
        if (pistes.isEmpty()) return null

        // On apparie par **chanson**, pas par numéro de piste : on garde la piste dont le
        // titre ressemble le plus à celui demandé.
        val choisie = pistes.maxByOrNull {
            // A null similarity counts as 0.0. On a tie, maxByOrNull keeps the first track.
            ScoreTags.similarite(requete.titre, JsonTags.texte(JsonTags.valeur(it["title"]))) ?: 0.0
        } ?: pistes[0]
        // This is a 1-based rank among the kept tracks, used when the position is unreadable.
        val index = pistes.indexOf(choisie) + 1
        val positionTrack = JsonTags.texte(JsonTags.ou(choisie, "position")) ?: ""

        // Une position « 3-2 » donne le disque 3 et la piste 2 ; sans position lisible, on
        // se rabat sur le rang de la piste dans la notice.
        var disque: String? = null
        var piste = "$index/${pistes.size}"
        POSITION.find(positionTrack)?.let { m ->
            disque = m.groupValues[1].ifEmpty { null }

            // Le total de pistes se compte à l'intérieur du disque.
            val mesPistes = disque?.let { d ->
                val motif = Regex("^" + Regex.escape(d) + "[-.]")
                // The separator after the disc number keeps disc "1" from also counting positions
                // like "10-2".
                pistes.filter { motif.containsMatchIn(JsonTags.texte(JsonTags.ou(it, "position")) ?: "") }
            } ?: pistes
            // Leading zeros are dropped, so position "1-03" with 12 tracks on disc 1 gives "3/12".
            piste = "${m.groupValues[2].toInt()}/${mesPistes.size}"
        }

        val style = if (JsonTags.vrai((r["styles"] as? JsonArray)?.isNotEmpty())) r.premier("styles")
            else if (JsonTags.vrai((r["genres"] as? JsonArray)?.isNotEmpty())) r.premier("genres")
            else null

        val artisteAlbum = artistes(r["artists"])
        val valeurs = mapOf(
            ChampTag.TITRE to JsonTags.valeur(choisie["title"]),
            ChampTag.ARTISTE to artistes(choisie["artists"]).ifEmpty { artisteAlbum },
            ChampTag.ARTISTE_ALBUM to artisteAlbum,
            ChampTag.ALBUM to JsonTags.valeur(r["title"]),
            ChampTag.ANNEE to JsonTags.ou(r, "year"),
            ChampTag.PISTE to piste,
            ChampTag.DISQUE to disque,
            ChampTag.GENRE to style,
        )
        // La pochette : l'image primaire, sinon la première ; la version 150 px si elle existe.
        val images = JsonTags.objets(r["images"]).filter { JsonTags.vrai(JsonTags.valeur(it["uri"])) }
        // Only images with a usable "uri" are considered here.
        val image = images.firstOrNull { it.texte("type") == "primary" } ?: images.firstOrNull()
        return SourcesTags.proposition(
            SourceTags.DISCOGS,
            "${JsonTags.texte(JsonTags.valeur(r["id"])) ?: "None"}:$positionTrack",
            valeurs,
            requete,
            SourcesTags.dureeTexte(JsonTags.valeur(choisie["duration"]))?.toDouble(),
            null,
            ViaTags.TEXTE,
            JsonTags.texte(JsonTags.ou(image, "uri150") ?: JsonTags.ou(image, "uri")),
            r.texte("uri"),
        )?.copy(
            // Les styles d'abord, les genres derrière, sans doublon.
            genres = listOf("styles", "genres")
                .flatMap { (r[it] as? JsonArray).orEmpty() }
                .mapNotNull { JsonTags.texte(JsonTags.valeur(it)) }.distinct(),
        )
    }

    /** La première valeur du tableau [cle], null s'il est absent ou vide. */
    private fun JsonObject.premier(cle: String): Any? =
        (this[cle] as? JsonArray)?.takeIf { it.isNotEmpty() }?.let { JsonTags.valeur(it[0]) }

    // =====================================================================
    //  Orchestration
    // =====================================================================

    /**
     * Recherche vivante : [lire] reçoit une URL et rend le texte de la réponse, ou null.
     */
    fun chercher(requete: RequeteTags, lire: (String) -> String?): List<PropositionTags> {
        val urlRecherche = urlRecherche(requete) ?: return emptyList()
        // A failed search reads as "", which yields no ids, so no release request is made.
        val noms = parutionsRecherche(lire(urlRecherche))
        // A release whose read fails or has no usable track is dropped without affecting the
        // others.
        return noms.mapNotNull { id -> lire(urlParution(id))?.let { depuisParution(it, requete) } }
    }

    private val NUMERO = Regex("""\s\(\d+\)$""")
    private val BLANCS = Regex("""[\s\p{Z}]+""")
    /**
     * Positions such as "3-2" or "3.2" give disc "3" and track "2", while "7" leaves the disc
     * group empty. Positions like "A1" match nothing, so the track stays at its rank in the
     * tracklist.
     */
    private val POSITION = Regex("""^(?:(\d+)[-.])?(\d+)$""")
}
