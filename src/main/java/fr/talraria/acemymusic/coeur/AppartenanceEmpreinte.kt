/*
 * Scores the recordings that AcoustID proposes for an audio file against the file's tags and
 * duration, ranks them, and reads release data from AcoustID and MusicBrainz JSON. evaluer
 * multiplies the AcoustID score and part by a duration factor, an artist factor and a title factor
 * into a 0–100 probability. verdict maps that probability onto two thresholds, and juger sorts and
 * deduplicates the resulting Jugement list, taking the tag state from its first entry. parutions
 * and groupesMusicBrainz turn JSON into date-sorted ParutionAcoustid lists, which origine,
 * origineOfficielle and relegue then choose from. The remaining helpers build MusicBrainz and
 * Discogs URLs, display strings, and a fallback artist/title pair drawn from tags or a file name.
 */
package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Appartenance d'une empreinte acoustique : évalue les enregistrements proposés
 * par AcoustID pour un fichier et lit les parutions MusicBrainz qui s'y rattachent.
 *
 * Les propositions sont classées, jamais écartées : les moins plausibles
 * passent simplement en dernier.
 */
object AppartenanceEmpreinte {

    /** Accord lâche entre deux libellés, normalisation partagée avec ScoreTags. */
    fun accord(a: String?, b: String?): Boolean {
        val na = ScoreTags.normaliser(a)
        val nb = ScoreTags.normaliser(b)
        // An empty side never agrees, even when the other side is empty too.
        if (na.isEmpty() || nb.isEmpty()) return false
        if (na == nb) return true
        // Containment only counts when the shorter normalised form has at least 4 characters:
        // "abcd" inside "abcdef" agrees, but "abc" does not.
        val (court, long) = if (na.length <= nb.length) na to nb else nb to na
        return court.length >= 4 && long.contains(court)
    }

    /** Séparateurs entre artistes crédités : « & », « , », « feat. », « vs », etc. */
    private val SEPARATEURS = Regex(
        """\s*(?:&|,|;|/)\s*|\s+(?:feat\.?|ft\.?|featuring|and|et|x|vs\.?)\s+""",
        RegexOption.IGNORE_CASE
    )

    /** Artistes normalisés, sans doublon, d'un crédit. */
    fun artistes(texte: String?): List<String> =
        SEPARATEURS.split(texte ?: "", 0)
            .map { ScoreTags.normaliser(it) }
            .filter { it.isNotEmpty() }
            .distinct()

    // --- Probabilité d'association à un morceau ----------------------------

    data class Evaluation(val probabilite: Int, val fd: Double, val fa: Double, val fi: Double, val tags: EtatTags) {
        // The same artist × title product that evaluer puts into its formula.
        val ft: Double get() = fa * fi
        // Recomputed from probabilite on each access, so it always follows SEUIL_JUSTE and
        // SEUIL_DOUTEUX.
        val verdict: Verdict get() = AppartenanceEmpreinte.verdict(probabilite)
    }

    /**
     * code is an ASCII key, and libelle is the accented text meant for display.
     */
    enum class EtatTags(val code: String, val libelle: String) {
        CONFORMES("conformes", "conformes"),
        A_CORRIGER("a_corriger", "à corriger"),
        A_VERIFIER("a_verifier", "à vérifier")
    }

    fun facteurDuree(dureeFichierS: Double?, dureeEnregistrementS: Double?): Double {
        // A missing or non-positive duration gives 0.85, which sits between the 0.9 and 0.7 bands.
        if (dureeFichierS == null || dureeEnregistrementS == null || dureeFichierS <= 0.0 || dureeEnregistrementS <= 0.0) return 0.85
        val ecart = abs(dureeFichierS - dureeEnregistrementS)
        // Band limits are inclusive: a 200 s file against a 207 s recording gives a gap of 7 and
        // 0.9, while 207.5 s gives 0.7.
        return when {
            ecart <= 3.0 -> 1.0
            ecart <= 7.0 -> 0.9
            ecart <= 15.0 -> 0.7
            else -> 0.4
        }
    }

    /**
     * 0.9 quand le tag ne nomme aucun artiste ; 1.0 si les deux listes d'artistes
     * coïncident, 0.8 si elles ont un artiste en commun, 0.5 sinon.
     */
    fun facteurArtistes(artisteTag: String?, artiste: String?): Double {
        val tagPropre = artistes(artisteTag)
        val fichier = artistes(artiste)
        if (tagPropre.isEmpty()) return 0.9
        // Artist order is ignored. If the tag names artists but the file credit yields none,
        // communs is empty and the result is 0.5.
        val communs = tagPropre.filter { it in fichier }
        // Despite its name, this requires a full match: each tag artist must be in the file list
        // and each file artist in the tag list. Tag "A & B" against "B feat. A" gives 1.0, but tag
        // "A" against "A & B" gives 0.8.
        val accordPartiel = communs.isNotEmpty() && communs.size == tagPropre.size &&
            fichier.all { it in tagPropre }
        if (accordPartiel) return 1.0
        if (communs.isNotEmpty()) return 0.8
        return 0.5
    }

    fun facteurTitre(titreTag: String?, titre: String?): Double {
        // An empty title tag is nearly neutral at 0.95; otherwise accord decides between 1.0 and
        // 0.7.
        if (ScoreTags.normaliser(titreTag).isEmpty()) return 0.95
        return if (accord(titreTag, titre)) 1.0 else 0.7
    }

    /** Probabilité (0 à 100) que l'enregistrement proposé corresponde au fichier. */
    fun probabilite(
        score: Double, part: Double?, dureeFichierS: Double?, dureeEnregistrementS: Double?,
        artisteTag: String?, titreTag: String?, artiste: String?, titre: String?
    ): Int = evaluer(score, part, dureeFichierS, dureeEnregistrementS, artisteTag, titreTag, artiste, titre).probabilite

    /**
     * Combine score, part, durée, artistes et titre en une probabilité arrondie,
     * et en déduit l'état des tags du fichier.
     */
    fun evaluer(
        score: Double, part: Double?, dureeFichierS: Double?, dureeEnregistrementS: Double?,
        artisteTag: String?, titreTag: String?, artiste: String?, titre: String?
    ): Evaluation {
        val s = score.coerceIn(0.0, 1.0)
        // A missing part counts as 1.0, so it does not lower the result.
        val p = (part ?: 1.0).coerceIn(0.0, 1.0)
        val fd = facteurDuree(dureeFichierS, dureeEnregistrementS)
        val fa = facteurArtistes(artisteTag, artiste)
        val fi = facteurTitre(titreTag, titre)
        // Round half up, then clamp. Example: score 0.95, part 0.9, duration factor 0.9, artist
        // and title factors 1.0 give 76.95, plus 0.5 is 77.45, which floors to 77.
        val resultat = floor(100.0 * s * p * fd * (fa * fi) + 0.5).toInt().coerceIn(0, 100)
        // Only strict 1.0 factors count, so the 0.9 and 0.95 values given for empty tags never
        // make an evaluation exact.
        val exact = fa == 1.0 && fi == 1.0
        // CONFORMES needs at least 85 and an exact match. A_CORRIGER needs a confident AcoustID
        // score and a duration gap of at most 7 s (fd ≥ 0.9, so a missing duration at 0.85 is
        // excluded) while the tags disagree or are empty. An exact match below 85 falls through to
        // A_VERIFIER.
        val etat = when {
            resultat >= SEUIL_JUSTE && exact -> EtatTags.CONFORMES
            s >= 0.85 && fd >= 0.9 && !exact -> EtatTags.A_CORRIGER
            else -> EtatTags.A_VERIFIER
        }
        return Evaluation(resultat, fd, fa, fi, etat)
    }

    /** Échelles d'interprétation. */
    enum class Verdict(val code: String) {
        JUSTE("juste"),
        DOUTEUX("douteux"),
        FAUX("probablement_faux");

        fun libelle(p: Int): String = when (this) {
            JUSTE -> "Juste à $p %"
            DOUTEUX -> "Douteux ($p %)"
            FAUX -> "Probablement faux ($p %)"
        }
    }

    /**
     * Shared by verdict and by the CONFORMES test in evaluer.
     */
    const val SEUIL_JUSTE = 85
    const val SEUIL_DOUTEUX = 50

    /**
     * 85 gives JUSTE, 84 gives DOUTEUX and 49 gives FAUX.
     */
    fun verdict(p: Int): Verdict = when {
        p >= SEUIL_JUSTE -> Verdict.JUSTE
        p >= SEUIL_DOUTEUX -> Verdict.DOUTEUX
        else -> Verdict.FAUX
    }

    /** Une proposition AcoustID et son évaluation. */
    data class Jugement(val proposition: PropositionAcoustid, val evaluation: Evaluation) {
        val probabilite: Int get() = evaluation.probabilite
        val verdict: Verdict get() = evaluation.verdict
        val libelle: String get() = verdict.libelle(probabilite)
        /**
         * Part as a percentage rounded half up: 0.456 gives 46.
         */
        val partPct: Int get() = floor(100 * proposition.part + 0.5).toInt()
    }

    /** Les jugements classés et l'état des tags qui découle du meilleur. */
    data class Resultat(val jugements: List<Jugement>, val tags: EtatTags?) {
        /**
         * The first entry is the best one because juger has already sorted the list.
         */
        val meilleur: Jugement? get() = jugements.firstOrNull()
    }

    /**
     * Classe les recordings d'une réponse AcoustID, *sans les écarter* : les propositions
     * reléguées passent en dernier, puis par probabilité décroissante. Un seul jugement
     * est gardé par MBID.
     */
    fun juger(
        propositions: List<PropositionAcoustid>,
        artisteTag: String?, titreTag: String?,
        dureeFichierS: Double?
    ): Resultat {
        // Each proposal is evaluated, then sorted: non-relegated before relegated (false sorts
        // first), then by higher probability, higher part, higher artist factor, smaller duration
        // gap, lower rangType, and finally MBID so the order is deterministic. distinctBy keeps
        // the first occurrence, so the best-ranked duplicate of an MBID is the one that survives.
        val jugements = propositions.map {
            // The full credit is preferred; the plain artist is used only when the credit is
            // empty.
            val artisteConnu = it.credit.ifEmpty { it.artiste }
            Jugement(
                it,
                evaluer(
                    it.score, it.part, dureeFichierS, it.duree?.toDouble(), artisteTag, titreTag,
                    artisteConnu, it.titre
                )
            )
        }.sortedWith(
            compareBy<Jugement>(
                { it.proposition.relegue },
                { -it.probabilite },
                { -it.proposition.part },
                { -it.evaluation.fa },
                { j ->
                    val durEnr = j.proposition.duree
                    // An unknown gap becomes 1e6, which ranks it after every known gap.
                    if (dureeFichierS != null && durEnr != null && durEnr > 0) abs(dureeFichierS - durEnr) else 1e6
                },
                { it.proposition.rangType },
                { it.proposition.mbid }
            )
        ).distinctBy { it.proposition.mbid }

        // L'état des tags est celui du meilleur jugement.
        val etat = jugements.firstOrNull()?.evaluation?.tags
        // tags is null when there are no proposals.
        return Resultat(jugements, etat)
    }

    /** Rang d'une parution d'AcoustID — à ne pas confondre avec le verdict. */
    fun rangType(t: String): Int = when (t) {
        "compilation" -> 1
        "dj-mix" -> 2
        else -> 0
    }

    /** Relégué = classé dernier, jamais écarté. */
    private val COMPOSE = Regex("""\S\s*/\s*\S""")
    /**
     * Matches "djmix", "dj-mix" or "dj mix" as a whole word, in any case.
     */
    private val DJ_MIX = Regex("""\bdj[- ]?mix\b""", RegexOption.IGNORE_CASE)
    /**
     * These are the release types that relegate a recording when they are all it has, and that
     * ecartee rejects.
     */
    private val ECARTES = setOf("compilation", "dj-mix")

    /**
     * Checks run in order: a composite title, then a DJ mix in the title or in precision, then the
     * releases.
     */
    fun relegue(titre: String, precision: String, parutions: List<ParutionAcoustid>): Boolean = when {
        // « Titre / Titre » : enregistrement composé de plusieurs morceaux.
        COMPOSE.containsMatchIn(titre) -> true
        DJ_MIX.containsMatchIn(titre) || DJ_MIX.containsMatchIn(precision) -> true
        // Without this line, all() on an empty list would return true and relegate every recording
        // that has no releases.
        parutions.isEmpty() -> false
        else -> parutions.all { it.type in ECARTES }
    }

    /**
     * Origine = plus ancienne parution *officielle* datée (album, single, EP) ;
     * à défaut, plus ancienne tout court.
     */
    fun origine(parutions: List<ParutionAcoustid>): ParutionAcoustid? {
        // Dates are compared as strings, which orders ISO forms such as "1999-05-12"
        // chronologically.
        val datees = parutions.filter { it.date.isNotEmpty() }
        val cibles = listOf(
            datees.filter { it.officielle && it.type in setOf("album", "single", "ep") },
            datees
        )
        // The official album, single or EP group is tried first; the list of all dated releases is
        // the fallback. Ties on date are broken by title and then by MBID.
        for (groupe in cibles) {
            if (groupe.isNotEmpty()) {
                return groupe.minWith(
                    compareBy({ it.date }, { it.titre }, { it.mbid })
                )
            }
        }
        // Nothing is dated: the first release in the given order is returned, or null if the list
        // is empty.
        return parutions.firstOrNull()
    }

    // --- Lecture des parutions dans la réponse AcoustID ---------------------

    /** Année sur quatre chiffres, tirée d'un objet {year} ou d'une chaîne datée. */
    private fun annee(d: JsonElement?): Int? {
        if (d is JsonObject) return d.entier("year")?.toInt()
        if (d is JsonPrimitive) {
            val s = d.contentOrNull ?: return null
            // The string must start with four digits: "1999-05" gives 1999, while "99" gives null.
            if (!Regex("""^\d{4}""").containsMatchIn(s)) return null

            return s.take(4).toInt()
        }
        return null
    }

    private fun date(d: JsonElement?): String {
        if (d is JsonObject) {
            // No year gives "". A missing month or day becomes 00, so {year: 1999} gives
            // "1999-00-00", which sorts before any fully dated 1999 entry.
            val a = d.entier("year") ?: return ""
            return "%04d-%02d-%02d".format(a, d.entier("month") ?: 0L, d.entier("day") ?: 0L)
        }
        // Strings are cut to 10 characters, so "1999-05-12T00:00" gives "1999-05-12".
        if (d is JsonPrimitive) return d.contentOrNull?.take(10) ?: ""
        return ""
    }

    /**
     * Lowercase hexadecimal 8-4-4-4-12, anchored at both ends, so uppercase ids are rejected.
     */
    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * Used by ecartee on top of the type and Various Artists checks.
     */
    val SECONDAIRES_ECARTES = setOf("compilation", "dj-mix", "soundtrack", "live")
    /**
     * Compared with artist ids in various.
     */
    const val VARIOUS_ARTISTS = "89ad4ac3-39f7-470e-963a-56509c546377"

    /**
     * Removes a leading track number of 1 to 3 digits followed by a dash or a dot: "03 - A - B"
     * gives "A - B".
     */
    private val PISTE = Regex("""^\s*\d{1,3}\s*[-.]\s*""")
    /**
     * Removes a trailing year in parentheses, from 1900 to 2099.
     */
    private val ANNEE_FIN = Regex("""\s*\((?:19|20)\d{2}\)\s*$""")
    /**
     * Accepts only https Discogs links made of the listed characters; a "?" or "#" makes the link
     * fail.
     */
    private val DISCOGS = Regex("^https://(www\\.)?discogs\\.com/[A-Za-z0-9/_\\-.%]+$")
    const val ENTREE = "À qui appartient cette empreinte…"
    const val QUESTION = "À qui appartient cette empreinte ?"
    const val PARUTIONS_MAX = 12
    const val DUREE_CACHE_MS = 2592000000L

    private fun parution(r: JsonObject?, rg: JsonObject?, groupe: Boolean = false): ParutionAcoustid? {
        // An entry without a valid MBID yields null, and every caller skips it.
        val mbid = r?.texte("id")?.takeIf { MBID.matches(it) } ?: return null
        val secondaires = (rg?.get("secondarytypes") as? JsonArray).orEmpty().mapNotNull {
            (it as? JsonPrimitive)?.contentOrNull?.lowercase()
        }
        var pays = r?.texte("country")
        var dateBrute = r?.get("date")
        // When the release has no country, the first release event supplies the country. It also
        // supplies the date, but only if the release has no date of its own or a JSON null.
        if (pays.isNullOrEmpty()) {
            val evenements = (r?.get("releaseevents") as? JsonArray).orEmpty().mapNotNull { it.objet() }
            pays = evenements.firstOrNull()?.texte("country")
            if (dateBrute == null || dateBrute is JsonNull) dateBrute = evenements.firstOrNull()?.get("date")
        }
        val va = various(r?.get("artists") as? JsonArray) ||
            various(rg?.get("artists") as? JsonArray)
        // Type precedence is dj-mix, then compilation (including any Various Artists credit), then
        // the group's own type, lowercased.
        val type = when {
            "dj-mix" in secondaires -> "dj-mix"
            "compilation" in secondaires || va -> "compilation"
            else -> (rg?.texte("type") ?: "").lowercase()
        }
        val position = piste(r)
        // Titles are clipped to 200 characters and countries to 8, and a blank country becomes
        // null. A missing status counts as official. The three positional values from piste and
        // the validated group id fill the parameters that follow groupe, in ParutionAcoustid's
        // declaration order.
        return ParutionAcoustid(
            mbid = mbid,
            titre = (r?.texte("title") ?: rg?.texte("title") ?: "").take(200),
            type = type,
            annee = annee(dateBrute),
            pays = pays?.take(8)?.takeIf { it.isNotEmpty() },
            date = date(dateBrute),
            officielle = (r?.texte("status") ?: "official").lowercase() == "official",
            groupe = groupe,
            position?.first,
            position?.second,
            position?.third,
            rg?.texte("id")?.takeIf { MBID.matches(it) },
            secondaires = secondaires.distinct().sorted(),
            va = va
        )
    }

    /** Vrai si l'un des artistes crédités est « Various Artists ». */
    fun various(artistes: List<JsonElement?>?): Boolean =
        artistes.orEmpty().any {
            val artiste = it?.objet()
            // Non-object entries are ignored. An artist matches on the exact id or on a normalised
            // name equal to "variousartists".
            artiste != null && (artiste.texte("id") == VARIOUS_ARTISTS ||
                ScoreTags.normaliser(artiste.texte("name")) == "variousartists")
        }

    /** Titre composé ou DJ-mix : la proposition est reléguée. */
    fun relegueTitre(p: PropositionAcoustid): Boolean =
        COMPOSE.containsMatchIn(p.titre) || DJ_MIX.containsMatchIn(p.titre) || DJ_MIX.containsMatchIn(p.precision)

    /** Parution compilation, DJ-mix, multi-artistes ou d'un type secondaire écarté. */
    fun ecartee(p: ParutionAcoustid): Boolean = p.type in ECARTES || p.va || p.secondaires.any { it in SECONDAIRES_ECARTES }

    /** Plus ancienne parution officielle (album, single, EP) non écartée. */
    fun origineOfficielle(parutions: List<ParutionAcoustid>): ParutionAcoustid? =
        parutions.asSequence()
            .filter { it.officielle && it.type in setOf("album", "single", "ep") && !ecartee(it) }
            .minWithOrNull(
                compareBy<ParutionAcoustid> { it.date.ifEmpty { "9999" } }
                    .thenBy { it.titre }
                    .thenBy { it.mbid }
            )

    /**
     * Reads a MusicBrainz recording response, the shape requested by urlGroupes, and builds one
     * entry per release group, keyed by group id.
     */
    fun groupesMusicBrainz(corps: String): List<ParutionAcoustid> {
        // A body that cannot be parsed, or that is not an object, yields an empty list.
        val racine = analyser(corps)?.objet() ?: return emptyList()
        val groupes = linkedMapOf<String, ParutionAcoustid>()
        for (entree in (racine["releases"] as? JsonArray).orEmpty()) {
            val release = entree.objet() ?: continue
            val rg = release["release-group"]?.objet() ?: continue
            // Releases without a group, or whose group id is not a valid MBID, are skipped.
            val id = rg.texte("id")?.takeIf { MBID.matches(it) } ?: continue
            // Only string values are kept as secondary types.
            val secondaires = (rg["secondary-types"] as? JsonArray).orEmpty().mapNotNull {
                (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.lowercase()
            }
            val va =
                various(groupesMusicBrainzArtistes(release)) ||
                    various(groupesMusicBrainzArtistes(rg))
            // The date comes from the group, so every release of a group yields the same date.
            val date = (rg.texte("first-release-date") ?: "").take(10)
            val officielle = (release.texte("status") ?: "official").lowercase() == "official"
            // The first release seen for a group creates its entry. A later official release only
            // raises officielle to true; the other fields stay as the first release set them.
            val existant = groupes[id]
            if (existant == null) {
                groupes[id] = ParutionAcoustid(
                    mbid = id,
                    titre = (rg.texte("title") ?: "").take(200),
                    type = when {
                        "dj-mix" in secondaires -> "dj-mix"
                        "compilation" in secondaires || va -> "compilation"
                        else -> (rg.texte("primary-type") ?: "").lowercase()
                    },
                    annee = Regex("""^\d{4}""").find(date)?.value?.toInt(),
                    pays = null,
                    date = date,
                    officielle = officielle,
                    groupe = true,
                    null,
                    null,
                    null,
                    id,
                    secondaires = secondaires.distinct().sorted(),
                    va = va
                )
            } else if (officielle && !existant.officielle) {
                groupes[id] = existant.copy(officielle = true)
            }
        }
        // Undated entries sort last through "9999", then ties break by title and MBID.
        return groupes.values.sortedWith(
            compareBy<ParutionAcoustid> { it.date.ifEmpty { "9999" } }
                .thenBy { it.titre }.thenBy { it.mbid }
        )
    }

    /**
     * Non-object credit entries become null, which various ignores.
     */
    private fun groupesMusicBrainzArtistes(enregistrement: JsonObject): List<JsonElement?> =
        (enregistrement["artist-credit"] as? JsonArray).orEmpty().map { it.objet()?.get("artist") }

    /**
     * Returns the track number text, the disc number and the track MBID for the first track with a
     * positive numeric position, or null if there is none.
     */
    private fun piste(r: JsonObject?): Triple<String, Int?, String?>? {
        for (entree in (r?.get("mediums") as? JsonArray).orEmpty()) {
            val medium = entree.objet() ?: continue
            for (pisteBrute in (medium["tracks"] as? JsonArray).orEmpty()) {
                val piste = pisteBrute.objet() ?: continue
                // Positions that arrive as JSON strings are skipped, as are non-numeric ones.
                val position = (piste["position"] as? JsonPrimitive)?.takeUnless { it.isString }
                    ?.contentOrNull?.toLongOrNull() ?: continue
                if (position <= 0) continue
                val total = (medium["track_count"] as? JsonPrimitive)?.takeUnless { it.isString }
                    ?.contentOrNull?.toLongOrNull()
                // Gives "3/12" when a track count is known and is at least the position, otherwise
                // "3".
                val numero = if (total != null && total >= position) "$position/$total" else "$position"
                val positionMedium = (medium["position"] as? JsonPrimitive)?.takeUnless { it.isString }
                    ?.contentOrNull?.toLongOrNull()
                // medium_count defaults to 1, so a disc number is only kept on multi-disc
                // releases: disc 2 of 2 gives 2, and no medium_count gives null.
                val nombreMediums = (r?.get("medium_count") as? JsonPrimitive)?.takeUnless { it.isString }
                    ?.contentOrNull?.toLongOrNull() ?: 1L
                val medium = if (positionMedium != null && positionMedium > 0 && nombreMediums > 1)
                    positionMedium.toInt() else null
                return Triple(numero, medium, piste.texte("id")?.takeIf { MBID.matches(it) })
            }
        }
        return null
    }

    /**
     * Releases nested in release groups are collected first, then loose releases. The first
     * occurrence of each MBID wins, and the result is sorted by date, with undated entries last,
     * then by title and MBID.
     */
    fun parutions(rec: JsonObject): List<ParutionAcoustid> {
        val resultat = ArrayList<ParutionAcoustid>()
        // D'abord les parutions des groupes d'albums.
        for (g in (rec["releasegroups"] as? JsonArray).orEmpty().mapNotNull { it.objet() }) {
            for (r in (g["releases"] as? JsonArray).orEmpty().mapNotNull { it.objet() }) {
                val p = parution(r, g) ?: continue
                if (resultat.none { it.mbid == p.mbid }) resultat += p
            }
            // Groupe sans parution : le groupe lui-même tient lieu d'entrée.
            if ((g["releases"] as? JsonArray).orEmpty().isEmpty()) {
                // The group object stands in for both the release and its group, so it must carry
                // a valid MBID itself.
                parution(g, g, groupe = true)?.let(resultat::add)
            }
        }
        // Puis les parutions hors groupe.
        for (r in (rec["releases"] as? JsonArray).orEmpty().mapNotNull { it.objet() }) {
            // A loose release takes its group data from its own releasegroup child.
            val p = parution(r, r["releasegroup"]?.objet()) ?: continue
            if (resultat.none { it.mbid == p.mbid }) resultat += p
        }
        return resultat.sortedWith(compareBy<ParutionAcoustid> { it.date.ifEmpty { "9999" } }.thenBy { it.titre }.thenBy { it.mbid })
    }

    /** Identité de repli d'un fichier : les tags d'abord, le nom ensuite. */
    fun identiteIndex(artiste: String?, titre: String?, nom: String): Pair<String, String> {
        // Only the last path segment is used, without its extension, to compare against the title
        // tag.
        val fichier = nom.substringAfterLast('/')
        val base = if ('.' in fichier) fichier.substringBeforeLast('.') else fichier
        // Un tag titre qui ne dit rien de plus que le nom de fichier n'en est pas un.
        val tagTitre = titre?.takeIf { ScoreTags.normaliser(it) != ScoreTags.normaliser(base) }
        // An artist tag reading "<unknown>", in any case and with surrounding spaces, counts as
        // absent.
        val tagArtiste = artiste?.takeIf { !it.trim().equals("<unknown>", ignoreCase = true) }
        return identiteFichier(tagArtiste, tagTitre, nom)
    }

    fun identiteFichier(
        artiste: String?,
        titre: String?,
        nom: String?
    ): Pair<String, String> {
        // When both tags are non-blank they are returned trimmed, and the file name is ignored.
        if (!artiste.isNullOrBlank() && !titre.isNullOrBlank()) {
            return artiste.trim() to titre.trim()
        }
        val fichier = (nom ?: "").substringAfterLast('/')
        val base = if ('.' in fichier) fichier.substringBeforeLast('.') else fichier
        // Example: "07. A - B (1998).mp3" gives the base "07. A - B (1998)", which becomes "A -
        // B".
        var sansNumeroNiAnnee = ANNEE_FIN.replace(PISTE.replace(base, ""), "")
        // The split is on the first " - ", so "A - B - C" gives artist "A" and title "B - C". A
        // non-empty tag still wins on its own side.
        if (" - " in sansNumeroNiAnnee) {
            val artiste2 = artiste?.takeIf(String::isNotEmpty) ?: sansNumeroNiAnnee.substringBefore(" - ")
            return artiste2.trim() to (titre?.takeIf(String::isNotEmpty) ?: sansNumeroNiAnnee.substringAfter(" - ")).trim()
        }
        // Without a separator, the artist is the tag or "", and the title is the tag or the
        // cleaned base name.
        return (artiste ?: "").trim() to (titre?.takeIf(String::isNotEmpty) ?: sansNumeroNiAnnee).trim()
    }

    /**
     * Seconds become m:ss, so 245 gives "4:05"; null or a non-positive value gives "".
     */
    fun duree(s: Int?) = if (s != null && s > 0) "%d:%02d".format(s / 60, s % 60) else ""

    /**
     * Joins the title with the type, year and country when present, for example "T · album · 1999
     * · FR".
     */
    fun ligne(p: ParutionAcoustid) = listOfNotNull(p.titre, p.type.ifBlank { null }, p.annee?.toString(), p.pays?.ifBlank { null }).joinToString(" · ")

    /**
     * An invalid MBID gives null.
     */
    fun urlGroupes(mbid: String): String? =
        mbid.takeIf(MBID::matches)?.let {
            "https://musicbrainz.org/ws/2/recording/$it?inc=releases+release-groups+artist-credits&fmt=json"
        }

    /**
     * Group entries query the release-group endpoint with its releases, and others the release
     * endpoint. lireParution reads both response shapes.
     */
    fun urlParution(p: ParutionAcoustid): String = if (p.groupe) {
        "https://musicbrainz.org/ws/2/release-group/${p.mbid}?inc=url-rels+releases&fmt=json"
    } else {
        "https://musicbrainz.org/ws/2/release/${p.mbid}?inc=url-rels&fmt=json"
    }

    @Serializable
    data class InfosParution(val discogs: String? = null, val annee: Int? = null, val pays: String? = null)

    /**
     * The Discogs link is the first relation of type discogs whose trimmed resource matches
     * DISCOGS.
     */
    fun lireParution(corps: String): InfosParution? {
        val racine = analyser(corps)?.objet() ?: return null
        val url = (racine["relations"] as? JsonArray).orEmpty().mapNotNull { entree ->
            val relation = entree.objet() ?: return@mapNotNull null
            if (relation.texte("type")?.lowercase() != "discogs") return@mapNotNull null
            relation["url"]?.objet()?.texte("resource")?.trim()?.takeIf(DISCOGS::matches)
        }.firstOrNull()
        /**
         * Candidates are the object's own first-release-date or date plus each nested release date
         * of at least 4 characters. The earliest is chosen by string comparison.
         */
        val dates = buildList {
            val date = racine.texte("first-release-date") ?: racine.texte("date")
            if (date != null && date.length >= 4) add(date to racine.texte("country"))
            (racine["releases"] as? JsonArray).orEmpty().forEach { entree ->
                val release = entree.objet() ?: return@forEach
                val dateRelease = release.texte("date")
                if (dateRelease != null && dateRelease.length >= 4)
                    add(dateRelease to release.texte("country"))
            }
        }.minByOrNull { it.first }
        /**
         * The country comes from the earliest dated candidate. If that candidate has none, or
         * nothing is dated, the first nested release with a country is used.
         */
        val pays = dates?.second ?: (racine["releases"] as? JsonArray).orEmpty()
            .firstNotNullOfOrNull { it.objet()?.texte("country") }
        /**
         * The year is read from the first 4 characters, and a country is kept only if it is 2 or 3
         * characters long.
         */
        return InfosParution(url, dates?.first?.take(4)?.toIntOrNull(), pays?.takeIf { it.length in 2..3 })
    }

    fun rechercheDiscogs(artiste: String, titre: String): String {
        // Blank parts are dropped and the rest are joined with a space before encoding.
        val requete = listOf(artiste, titre).filter(String::isNotBlank).joinToString(" ")
        return "https://www.discogs.com/search/?q=${UrlOutils.encoder(requete)}&type=release"
    }
}
