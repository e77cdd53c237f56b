package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Adaptateur MusicBrainz : URL, analyse et formatage pur. */
object MusicBrainzTags {

    /** URL de consultation d'un enregistrement, ou null si [mbid] n'est pas un UUID. */
    fun urlEnregistrement(mbid: String): String? =
        if (UUID.matches(mbid)) URL_MB +
            "recording/$mbid?inc=artist-credits+releases+release-groups+media+genres&fmt=json"
        else null

    /**
     * URL de recherche d'enregistrements (MusicBrainz) : titre nettoyé,
     * artiste réduit à son premier intervenant. [dureeS] limite la recherche
     * aux enregistrements à ±[ECART_DUREE_S] s de la durée du fichier.
     */
    fun urlRecherche(artiste: String, titre: String, dureeS: Double? = null): String {
        val clean = RequeteMorceau.interpreteEtTitre(artiste, titre)
        val a = clean.first.replace(FEAT, "").trim()   // 1er intervenant seulement
        // If cleaning empties the title, the uncleaned title is kept.
        val t = RequeteMorceau.titre(clean.second).ifEmpty { clean.second }
        // Quotes and backslashes become spaces so that a value cannot close the Lucene phrase
        // early.
        fun esc(s: String) = s.replace("""[\\"]""".toRegex(), " ").trim()
        var lucene = "artist:\"${esc(a)}\" AND recording:\"${esc(t)}\""
        if (dureeS != null) {
            // The lower bound is clamped at 0 for files shorter than ECART_DUREE_S. For 215.4 s
            // the range is dur:[205400 TO 225400].
            val minMs = max(0L, ((dureeS - ECART_DUREE_S) * 1000).roundToLong())
            val maxMs = ((dureeS + ECART_DUREE_S) * 1000).roundToLong()
            lucene += " AND dur:[$minMs TO $maxMs]"
        }
        return URL_MB + "recording/?" + SourcesTags.parametres(
            listOf("query" to lucene, "fmt" to "json", "limit" to "25"),
        )
    }

    /** Vrai si l'enregistrement est à ±[ECART_DUREE_S]s de [dureeFichierS]. */
    fun memeDuree(r: ResultatRecherche, dureeFichierS: Double?): Boolean =
        r.dureeS != null && dureeFichierS != null &&
            abs(r.dureeS - dureeFichierS) <= ECART_DUREE_S

    /** Résultats de recherche MusicBrainz (réponse d'un [urlRecherche]). */
    fun resultatsRecherche(texte: String?): List<ResultatRecherche> {
        val racine = analyser(texte ?: "")?.objet()
        return JsonTags.objets(racine?.get("recordings")).mapNotNull { rec ->
            val id = rec.texte("id")?.takeIf(UUID::matches) ?: return@mapNotNull null
            val score = JsonTags.entierStrict(rec, "score") ?: return@mapNotNull null
            val premiere = JsonTags.texte(JsonTags.valeur(rec["first-release-date"]))
            val parutions = JsonTags.objets(rec["releases"]).map { sortie ->
                val groupe = sortie["release-group"]?.objet()
                ParutionRecherche(
                    statut = sortie.texte("status"),
                    type = groupe.texte("primary-type"),
                    secondaires = (groupe?.get("secondary-types") as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty(),
                )
            }
            // MB retourne length en millisecondes (0 = inconnue) → secondes
            val dureeS = JsonTags.entierStrict(rec, "length")
                ?.takeIf { it > 0 }?.let { ms: Long -> ms / 1000.0 }
            ResultatRecherche(id, score.toInt(), premiere, parutions, dureeS)
        }
    }

    /**
     * Enregistrements de la recherche à consulter (priorité au premier),
     * plafonnés à 2.
     */
    fun aLire(r: List<ResultatRecherche>): List<String> =
        r.sortedWith(
            compareBy(
                { -(it.score / 10) },
                { r: ResultatRecherche ->
                    !r.parutions.any {
                        // Recordings are sorted by score in bands of ten (95 and 99 tie, 89 comes
                        // after), then by whether one release is Official, has no secondary types
                        // and is an Album, Single or EP (false sorts first), then by more
                        // releases, then by earliest first date.
                        it.statut == "Official" && it.secondaires.isEmpty() && it.type in TYPES
                    }
                },
                { -it.parutions.size },
                { r: ResultatRecherche -> r.premiere?.takeIf(String::isNotEmpty) ?: "9999" },
            ),
        ).take(PAR_ENREGISTREMENT).map { it.id }

    /**
     * Each name is followed by its joinphrase, and the result is trimmed. With no artist-credit
     * the result is empty.
     */
    private fun credit(x: JsonObject?): String = JsonTags.objets(x?.get("artist-credit"))
        .joinToString("") { it.texte("name").orEmpty() + JsonTags.ou(it, "joinphrase")?.toString().orEmpty() }.trim()

    /** Met en casse de titre : majuscule en tête de chaque suite de lettres, minuscules ensuite. */
    internal fun titre(s: String): String {
        val sb = StringBuilder()
        var precedenteLettre = false
        for (c in s) {
            // Only cased letters count as letters here, so digits, punctuation and uncased scripts
            // start a new run: "o'neil ac/dc 2pac" becomes "O'Neil Ac/Dc 2Pac".
            val lettre = c.isLetter() && (c.isUpperCase() || c.isLowerCase() || c.isTitleCase())
            sb.append(if (lettre) { if (precedenteLettre) c.lowercaseChar() else c.titlecaseChar() } else c)
            precedenteLettre = lettre
        }
        return sb.toString()
    }

    /**
     * Propositions d'un JSON d'enregistrement : une par groupe de parutions,
     * parutions officielles d'abord, 2 au plus ; repli sur l'enregistrement
     * seul si aucune parution ne donne de proposition.
     */
    fun depuisEnregistrement(
        texte: String?,
        requete: RequeteTags,
        score: Int?,
        via: ViaTags,
    ): List<PropositionTags> {
        val racine = analyser(texte ?: "")?.objet() ?: return emptyList()
        if (!JsonTags.vrai(JsonTags.valeur(racine["title"]))) return emptyList()

        // Genres des votes populaires, triés du plus voté au moins voté.
        val genresVotes = JsonTags.objets(racine["genres"])
            .filter { JsonTags.vrai(JsonTags.valeur(it["name"])) }
            .sortedBy { -(JsonTags.ou(it, "count")?.toString()?.toDoubleOrNull()?.toLong() ?: 0L) }
        val tousGenres = genresVotes.map { titre(it.texte("name")!!) }
        val genre = tousGenres.firstOrNull()
        val duree = JsonTags.entierStrict(racine, "length")?.let { it / 1000.0 }
        val titreRec = JsonTags.valeur(racine["title"])
        val artisteRec = credit(racine)
        val anneeOriginale = AnneeOriginale.de(racine)

        // Release order is Official first, then no secondary types, then credited to the
        // recording's artist, then Album, Single, EP, then any other type, then earliest date. A
        // missing date sorts last as "9999".
        val parutions = JsonTags.objets(racine["releases"]).sortedWith(
            compareBy(
                { it.texte("status") != "Official" },
                { JsonTags.vrai((it["release-group"]?.objet()?.get("secondary-types") as? JsonArray)
                    ?.let { ids -> ids.isNotEmpty() }) },
                { artisteRec.isNotEmpty() && ScoreTags.normaliser(credit(it)) != ScoreTags.normaliser(artisteRec) },
                { TYPES[it["release-group"]?.objet().texte("primary-type")] ?: 3 },
                { JsonTags.texte(JsonTags.ou(it, "date")) ?: "9999" },
            ),
        )
        val idRecording = JsonTags.texte(JsonTags.valeur(racine["id"]))

        val propositions = mutableListOf<PropositionTags>()
        val groupesVus = mutableSetOf<String?>()
        for (rel in parutions) {
            val idGroupe = rel["release-group"]?.objet().texte("id")
            // The set also holds null, so only the first release with no group id is kept. Because
            // of the sort above, each group yields its best-ranked release.
            if (idGroupe in groupesVus) continue
            groupesVus += idGroupe
            var pisteMedia: Any? = null
            var discMedia: Any? = null
            var idRelTrack: String? = null   // identifiant de la piste dans la parution
            // Dernier média/piste conservés.
            for (m in JsonTags.objets(rel["media"])) {
                for (s in JsonTags.objets(m["tracks"])) {
                    idRelTrack = s.texte("id")
                    pisteMedia = JsonTags.valeur(s["position"])
                    JsonTags.ou(m, "track-count")?.let {
                        // This gives "position/track-count", for example "3/12". A missing
                        // position gives "None/12".
                        pisteMedia = "${JsonTags.texte(pisteMedia) ?: "None"}/${JsonTags.texte(it)}"
                    }
                    discMedia = JsonTags.valeur(m["position"])
                }
            }
            val mbReleaseId = rel.texte("id")
            // This holds the group's first-release-date, which ANNEE_ALBUM is derived from.
            val mbGroupId = rel["release-group"]?.objet()
                ?.get("first-release-date")?.let(JsonTags::valeur)
            val p = SourcesTags.proposition(
                source = SourceTags.MUSICBRAINZ,
                ident = "$idRecording:$mbReleaseId",
                brut = mapOf(
                    ChampTag.TITRE to titreRec,
                    ChampTag.ARTISTE to artisteRec,
                    ChampTag.ARTISTE_ALBUM to credit(rel).ifEmpty { artisteRec },
                    ChampTag.ALBUM to JsonTags.valeur(rel["title"]),
                    ChampTag.ANNEE to anneeOriginale,
                    ChampTag.ANNEE_ALBUM to SourcesTags.annee(mbGroupId),
                    ChampTag.PISTE to pisteMedia,
                    ChampTag.DISQUE to discMedia,
                    ChampTag.GENRE to genre,
                ),
                requete = requete, duree = duree, score = score, via = via,
                pochette = mbReleaseId?.let { "https://coverartarchive.org/release/$it/front-250" },
                lien = mbReleaseId?.let { "https://musicbrainz.org/release/$it" },
                pochetteSecours = idGroupe?.let { "https://coverartarchive.org/release-group/$it/front-250" },
                identifiants = IdentifiantsMusicBrainz.depuisEnregistrement(racine, rel, idRelTrack),
            )
            // A null proposal is dropped. Every proposal carries the full genre list.
            if (p != null) propositions += p.copy(genres = tousGenres)
            // No more than two proposals are made per recording.
            if (propositions.size >= 2) break
        }
        // Used only when no release gave a proposal. It is keyed by the recording id alone and has
        // no album fields.
        if (propositions.isEmpty()) {
            SourcesTags.proposition(
                source = SourceTags.MUSICBRAINZ,
                ident = idRecording,
                brut = mapOf(
                    ChampTag.TITRE to titreRec,
                    ChampTag.ARTISTE to artisteRec,
                    ChampTag.GENRE to genre,
                    ChampTag.ANNEE to anneeOriginale,
                ),
                requete = requete, duree = duree, score = score, via = via,
                pochette = null,
                lien = "https://musicbrainz.org/recording/$idRecording",
                identifiants = IdentifiantsMusicBrainz.depuisEnregistrement(racine, null, null),
            )?.let { propositions += it.copy(genres = tousGenres) }
        }
        return propositions
    }

    /**
     * Résout une requête en propositions :
     * identifiant d'empreinte d'abord ; sinon texte (recherche → enregistrement).
     * Les propositions texte sont corrigées par l'année équivalente.
     * Le transport ([lire0]) renvoie `null` pour une URL non lue ; ses
     * exceptions sont ignorées.
     */
    fun chercher(requete: RequeteTags, lire0: (String) -> String?): List<PropositionTags> {
        // A transport exception turns into null, so one failing URL never aborts the whole lookup.
        val protege: (String) -> String? = { url -> try { lire0(url) } catch (e: Exception) { null } }
        val res = mutableListOf<PropositionTags>()

        // At most two fingerprint candidates are looked up. An mbid that is not a UUID is skipped.
        for (cand in CoherenceTags.classerEmpreinte(requete.empreinte, requete).take(2)) {
            val url = urlEnregistrement(cand.mbid) ?: continue
            res += depuisEnregistrement(protege(url), requete, cand.score, ViaTags.EMPREINTE)
        }

        // Without a title, only the fingerprint proposals are returned.
        val titre = requete.titre?.takeIf { it.isNotEmpty() } ?: return res
        if (res.any { !it.autreArtiste }) return res   // texte inutile si l'empreinte suffit
        var texteRecherche = protege(urlRecherche(requete.artiste ?: "", titre))
        var recRec = resultatsRecherche(texteRecherche)
        // Repli : titre simplifié si la recherche ne donne rien.
        if (recRec.isEmpty()) {
            // texteRecherche is replaced with the text of the search that was actually used,
            // because lireEnregistrement derives the equivalent year from it.
            NettoyageFichiers.repliRequete(titre)?.let { repli ->
                texteRecherche = protege(urlRecherche(requete.artiste ?: "", repli))
                recRec = resultatsRecherche(texteRecherche)
            }
        }
        val ciblesTexte = aLire(recRec)
        for (cibleId in ciblesTexte) lireEnregistrement(cibleId, texteRecherche, requete, protege, res)
        // Si aucune cible lue n'a la durée du fichier (±10 s), on lit en plus
        // le meilleur enregistrement à durée comparable, cherché au besoin
        // avec la durée.
        val duree = requete.duree
        requete.titre?.let { t ->
            if (duree != null && duree > 0 &&
                !recRec.any { it.id in ciblesTexte && memeDuree(it, duree) }
            ) {
                // A matching result already found is preferred. Otherwise a second search, limited
                // by duration, uses the original title rather than the fallback one.
                val candidat = recRec.filter { memeDuree(it, duree) }.maxByOrNull { it.score }
                    ?: resultatsRecherche(
                        protege(urlRecherche(requete.artiste ?: "", t, duree)),
                    ).filter { memeDuree(it, duree) }.maxByOrNull { it.score }
                // A recording that was already read is skipped so it does not produce duplicate
                // proposals.
                candidat?.id?.takeIf { it !in ciblesTexte }
                    ?.let { lireEnregistrement(it, texteRecherche, requete, protege, res) }
            }
        }
        return res
    }

    private fun lireEnregistrement(
        id: String, texteRecherche: String?, requete: RequeteTags,
        lire: (String) -> String?, res: MutableList<PropositionTags>,
    ) {
        // The id is never null here, because every id passed in was UUID-checked in
        // resultatsRecherche.
        val texte = lire(urlEnregistrement(id)!!)
        val rec = analyser(texte ?: "")?.objet()
        val tag = AnneeOriginale.equivalents(
            texteRecherche, credit(rec), rec.texte("title").orEmpty(),
        )
        res += depuisEnregistrement(texte, requete, null, ViaTags.TEXTE).map { p ->
            // Une année équivalente plus ancienne remplace celle de la proposition.
            if (tag != null && (p.champs.annee == null || tag < p.champs.annee))
                p.copy(champs = p.champs.copy(annee = tag)) else p
        }
    }

    data class ResultatRecherche(
        val id: String, val score: Int, val premiere: String?,
        val parutions: List<ParutionRecherche>,
        /** Durée de l'enregistrement en secondes (null si inconnue chez MB). */
        val dureeS: Double? = null,
    )

    data class ParutionRecherche(
        val statut: String?, val type: String?, val secondaires: List<String>,
    )

    /**
     * Only lowercase hex is accepted, so an uppercase mbid is rejected.
     */
    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * Whitespace is required on both sides of the marker, so "Ann with Bob" becomes "Ann", but
     * "Annwith Bob" is kept whole.
     */
    private val FEAT = Regex("""(?i)[\s\p{Z}]+(feat\.?|ft\.?|featuring|avec|with)[\s\p{Z}]+.*$""")
    /**
     * These map to rank keys for release ordering, and the key set gives the preferred primary
     * types.
     */
    private val TYPES = mapOf("Album" to 0, "Single" to 1, "EP" to 2)
    const val URL_MB = "https://musicbrainz.org/ws/2/"
    const val PAR_ENREGISTREMENT = 2
    /** Écart max (s) entre la durée trouvée et celle du fichier pour une recherche texte. */
    const val ECART_DUREE_S = 10.0
}
