package fr.talraria.acemymusic.coeur

import java.util.Locale
import kotlin.math.abs
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Obtention de la reference catalogue d'un titre (titre, version, famille, duree, annee, type).
 *
 * Deux sources :
 *  - MusicBrainz : version, duree, annee (parution la plus ancienne) et groupe de parutions ;
 *  - Discogs     : annee, type et duree d'une parution, seuls lorsque MusicBrainz n'a rien donne,
 *                  sinon pour confirmer (ou contredire) la duree.
 * L'analyse des reponses et le choix sont purs ; la comparaison avec la duree d'un fichier se fait
 * via [coherenceDuree].
 */
object ReferenceObtenir {

    const val MUSICBRAINZ = "MusicBrainz"
    const val DISCOGS = "Discogs"

    /** Tolerance au-dela de laquelle un ecart de duree suggere une autre version. */
    const val ECART_AUTRE_VERSION = 15
    const val ECART_MEME = 3 // secondes : ecart tolere pour une duree conforme

    /** Statut du recoupement de duree avec Discogs. */
    const val DISCOGS_CONFIRME = "confirmé"
    const val DISCOGS_DUREE = "durée différente"
    const val DISCOGS_ABSENT = "non trouvé"

    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")
    /**
     * The keyword must be surrounded by spaces; everything from it to the end is removed, e.g.
     * "Daft Punk feat. Pharrell" becomes "Daft Punk".
     */
    private val FEAT = Regex("[\\s\\p{Z}]+(feat\\.?|ft\\.?|featuring|avec|with)[\\s\\p{Z}]+.*$", RegexOption.IGNORE_CASE)
    /**
     * Matched as a substring of the disambiguation; a match drops the recording.
     */
    private val REENREGISTRE = Regex("re-?record|nouvel|new version|demo|karaok|cover", RegexOption.IGNORE_CASE)
    private val DUREE = Regex("^(\\d{1,2}):(\\d{2})$")

    /**
     * Lowercases, then strips everything but letters and digits, e.g. "AC/DC" becomes "acdc".
     */
    private fun cle(s: String): String = NON_ALNUM.replace(s.lowercase(Locale.ROOT), "")

    private fun JsonObject?.texte(k: String): String? =
        (this?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Partie « artiste principal » d'un credit (avant feat./ft./avec), normalisee. */
    fun cleArtiste(artiste: String): String = cle(artiste.replace(FEAT, ""))

    /** Duree « m:ss » -> secondes ; `null` si vide ou illisible. */
    fun duree(t: String?): Int? {
        val m = DUREE.find(t?.trim().orEmpty()) ?: return null
        // "3:07" gives 187. Hours such as "1:02:03" do not match and give null.
        return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
    }

    /** Duree MusicBrainz en millisecondes -> secondes (arrondi). */
    fun secondes(ms: Long?): Int? = if (ms == null || ms <= 0) null else ((ms + 500) / 1000).toInt()

    // --- MusicBrainz ---

    /** URL de recherche MusicBrainz restreinte aux enregistrements de type primaire « single ». */
    fun urlRepliSingle(urlRecherche: String): String =
        urlRecherche.replaceFirst("&fmt=json", SourcesTags.encoder(" AND primarytype:single") + "&fmt=json")

    /**
     * Concatenates each name with its join phrase, e.g. "A" + " & " + "B", then trims.
     */
    private fun JsonObject?.credit(): String =
        (this?.get("artist-credit") as? JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
            .joinToString("") { (it.texte("name").orEmpty()) + (it.texte("joinphrase").orEmpty()) }.trim()

    private data class Enregistrement(
        val id: String?, val version: String?, val famille: String?,
        val dureeS: Int?, val annee: Int, val type: String?, val n: Int, val groupe: String?,
    )

    private data class Parution(val annee: Int, val type: String?, val groupe: String?)

    /**
     * Choisit la meilleure reference MusicBrainz parmi les enregistrements aux credits compatibles,
     * dans l'espace des familles de version compatibles. Preference : famille correspondante, puis
     * rang de la famille, annee minimale, duree connue et nombre de parutions. `null` si rien
     * d'exploitable.
     */
    fun depuisMusicBrainz(reponse: String?, artiste: String, titre: String): ReferenceTitre? {
        val racine = analyser(reponse.orEmpty())?.objet() ?: return null
        val analyse = VersionTitre.analyser(titre)
        val ciblePropre = cle(analyse.base)
        val cibleArtiste = cleArtiste(artiste)
        // An empty base key would match every recording whose title also reduces to nothing.
        if (ciblePropre.isEmpty()) return null

        val enregistrements = (racine["recordings"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        val retenus = enregistrements.mapNotNull { rec ->
            val ra = rec.texte("title").orEmpty()
            val aAna = VersionTitre.analyser(ra)
            if (cle(aAna.base) != ciblePropre) return@mapNotNull null
            // An empty key on either side passes, so recordings without a credit are kept.
            if (!memeArtiste(cibleArtiste, cle(rec.credit()))) return@mapNotNull null // autre artiste => exclu
            val dis = rec.texte("disambiguation").orEmpty()
            if (REENREGISTRE.containsMatchIn(dis)) return@mapNotNull null
            val (version, famille) = when {
                aAna.famille != null -> aAna.version to aAna.famille
                else -> VersionTitre.famille(dis)?.let { dis.trim() to it } ?: (null to null)
            }
            // Live and remix recordings are kept only when the title itself asks for that family.
            if (famille == "live" && analyse.famille != "live") return@mapNotNull null
            if (famille == "remix" && analyse.famille != "remix") return@mapNotNull null

            val artistePropre = AnneeOriginale.cleArtiste(rec)
            val paruts = (rec["releases"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
                .mapNotNull { r ->
                    AnneeOriginale.annee(AnneeOriginale.dateOriginale(r, artistePropre))?.let {
                        // Without a release group, the type and group id are null.
                        val g = r["release-group"] as? JsonObject
                        Parution(it, g.texte("primary-type"), g.texte("id"))
                    }
                }
            // Earliest dated release, with Single before Album before anything else on equal
            // years. A recording with no dated release is dropped.
            val minParution = paruts.minWithOrNull(compareBy<Parution> { it.annee }
                .thenBy { p -> when (p.type) { "Single" -> 0; "Album" -> 1; else -> 2 } }) ?: return@mapNotNull null
            Enregistrement(rec.texte("id"), version, famille,
                (rec["length"] as? JsonPrimitive)?.content?.toLongOrNull()?.let(::secondes),
                minParution.annee, minParution.type, paruts.size, minParution.groupe)
        }
        if (retenus.isEmpty()) return null

        // Requested family first: exact match 0, compatible 1, other 2. With no family in the
        // title, every recording scores 0. Ties are broken by family rank, earliest year, known
        // duration, then more releases.
        val classes = retenus.sortedWith(
            compareBy<Enregistrement> { e -> if (analyse.famille != null && e.famille != analyse.famille)
                (if (VersionTitre.compatibles(e.famille, analyse.famille)) 1 else 2) else 0 }
                .thenBy { rang(it.famille) }
                .thenBy { it.annee }
                .thenBy { if (it.dureeS != null) 0 else 1 }
                .thenByDescending { it.n }
        )
        val meilleur = classes.first()
        // Duree issue de MusicBrainz ; a defaut (l'enregistrement retenu en est depourvu), celle d'un
        // enregistrement de meme famille. Elle servira a recouper Discogs.
        val dureeS = meilleur.dureeS ?: classes.firstOrNull { it.famille == meilleur.famille && it.dureeS != null }?.dureeS

        // The family and version parsed from the title win over the catalogue's. The year is the
        // minimum over every retained recording, so it may come from a recording other than the
        // one chosen.
        return ReferenceTitre(
            titre = analyse.base,
            version = analyse.version ?: meilleur.version,
            famille = analyse.famille ?: meilleur.famille,
            dureeS = dureeS,
            annee = classes.minOf { it.annee },
            type = meilleur.type,
            source = MUSICBRAINZ,
            mbid = meilleur.id,
            groupe = meilleur.groupe,
        )
    }

    /**
     * Lower ranks first: radio, then no family, then original, and so on down to 6 for unknown
     * families.
     */
    private fun rang(f: String?): Int = when (f) {
        null -> 1; "radio" -> 0; "originale" -> 2; "autre" -> 3; "longue" -> 4
        "acoustique", "instrumentale" -> 5; else -> 6
    }

    /** Artistes compatibles : l'une des cles contient l'autre, ou l'une d'elles est vide. */
    private fun memeArtiste(a: String, c: String): Boolean {
        // Containment works either way, e.g. "beatles" matches "thebeatles".
        if (a.isEmpty() || c.isEmpty() || c.contains(a) || a.contains(c)) return true
        return false
    }

    // --- Discogs ---

    private val TYPES_DISCOGS = listOf("single" to "Single", "maxi-single" to "Single", "album" to "Album", "lp" to "Album", "ep" to "EP")

    /** Formats Discogs exclus (compilations, mixes, parutions non officielles). */
    private val EXCLUS = setOf("compilation", "dj mix", "mixed", "mixtape", "unofficial release", "sampler", "partially mixed")

    /**
     * URL de recherche de parutions Discogs (artiste principal et titre de base), dont la reponse
     * est a passer a [parutionDiscogs].
     */
    fun urlDiscogs(artiste: String, titre: String): String {
        // The artist is searched without the featured part.
        val a = artiste.replace(FEAT, "").trim()
        val t = VersionTitre.analyser(titre).base
        return "https://api.discogs.com/database/search?" +
            SourcesTags.parametres(listOf("type" to "release", "artist" to a, "track" to t, "per_page" to "10"))
    }

    private fun JsonObject.formats(): List<String> {
        // The plain string list and the objects with name and descriptions are merged, all
        // lowercased and trimmed.
        val d = (this["format"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        val f = (this["formats"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().flatMap { e ->
            listOfNotNull(e.texte("name")) + (e["descriptions"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        }
        return (d + f).map { it.lowercase(Locale.ROOT).trim() }
    }

    /**
     * List order decides, so single is preferred over album and EP when several are present.
     * Matching is by exact format name.
     */
    private fun typeDiscogs(f: List<String>): String? = TYPES_DISCOGS.firstOrNull { it.first in f }?.second

    /**
     * Choisit la meilleure parution Discogs (artiste compatible, formats exclus ecartes) :
     * preference des formats canoniques — single/album/EP — et annee d'AFFICHAGE la plus ancienne.
     * Renvoie son id (pour le recoupement de duree) ou `null` si rien d'exploitable.
     */
    fun parutionDiscogs(recherche: String?, artiste: String): Long? {
        val cibleArtiste = cleArtiste(artiste)
        val reponses = analyser(recherche.orEmpty())?.objet()?.get("results") as? JsonArray
        // Canonical types come first, then the earliest year, with a missing year sorted last as
        // 9999. The first result with a readable id is returned.
        return reponses.orEmpty().filterIsInstance<JsonObject>()
            .filter { rec ->
                val f = rec.formats()
                if (f.any { it in EXCLUS }) return@filter false
                // The result title is "Artiste - Titre", so only the part before " - " is
                // compared.
                memeArtiste(cibleArtiste, cle(rec.texte("title").orEmpty().substringBefore(" - ")))
            }
            .sortedWith(compareBy<JsonObject> { if (typeDiscogs(it.formats()) != null) 0 else 1 }
                .thenBy { it.texte("year")?.toIntOrNull() ?: 9999 })
            .firstNotNullOfOrNull { (it["id"] as? JsonPrimitive)?.content?.toLongOrNull() }
    }

    /**
     * Reference Discogs a partir de la parution complete : piste de meme titre de base et de duree
     * lisible (live et remix exclus sauf s'ils sont demandes), de la famille la plus proche. Une
     * parution aux formats exclus est rejetee. Donne la duree de la piste, l'annee de la parution
     * et son type.
     */
    fun depuisDiscogs(parution: String?, artiste: String, titre: String): ReferenceTitre? {
        val racine = analyser(parution.orEmpty())?.objet() ?: return null
        val f = racine.formats()
        // One excluded format rejects the whole release.
        if (f.any { it in EXCLUS }) return null
        val analyse = VersionTitre.analyser(titre)
        val ciblePropre = cle(analyse.base)

        // Headings and other non-track entries are dropped, as are tracks without a readable
        // duration. A missing type_ counts as a track.
        val pistes = (racine["tracklist"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            .filter { (it.texte("type_") ?: "track") == "track" && duree(it.texte("duration")) != null }
        val candidats = pistes.map { p -> p to VersionTitre.analyser(p.texte("title").orEmpty()) }
            .filter { (_, a) -> cle(a.base) == ciblePropre &&
                (a.famille != "live" || analyse.famille == "live") &&
                (a.famille != "remix" || analyse.famille == "remix") }
        val selon = candidats.sortedWith(compareBy<Pair<JsonObject, VersionTitre.Analyse>> { (_, a) ->
            if (analyse.famille != null && a.famille != analyse.famille)
                (if (VersionTitre.compatibles(a.famille, analyse.famille)) 1 else 2) else 0
        }.thenBy { (_, a) -> rang(a.famille) }).firstOrNull() ?: return null
        val (piste, analyse2) = selon

        // A year outside 1000..2100 is treated as unknown.
        val annee = (racine["year"] as? JsonPrimitive)?.content?.toIntOrNull()?.takeIf { it in 1000..2100 }
        return ReferenceTitre(
            titre = analyse.base,
            version = analyse.version ?: analyse2.version,
            famille = analyse.famille ?: analyse2.famille,
            dureeS = duree(piste.texte("duration")),
            annee = annee, type = typeDiscogs(f), source = DISCOGS,
        )
    }

    /**
     * Coherence entre la duree du fichier et la reference catalogue. Renvoie le constat : conforme a
     * [ECART_MEME] secondes pres, ecart, ou autre version probable au-dela de [ECART_AUTRE_VERSION]
     * secondes ; `null` si l'une des durees est inconnue.
     */
    fun coherenceDuree(dureeFichierS: Int?, ref: ReferenceTitre?): String? {
        val cat = ref?.dureeS ?: return null
        // A zero or negative file duration is treated as unknown.
        val fichier = dureeFichierS?.takeIf { it > 0 } ?: return null
        val ecart = abs(fichier - cat)
        // Example: file 200 s, reference 210 s gives a gap of 10, so a plain difference is
        // reported; at 226 s the gap of 16 exceeds 15 and suggests another version.
        return when {
            ecart <= ECART_MEME -> "durée conforme à la référence (${ClassementObtenir.minutes(cat)})"
            ecart > ECART_AUTRE_VERSION ->
                "durée ${ClassementObtenir.minutes(fichier)}, référence ${ClassementObtenir.minutes(cat)} : autre version ?"
            else -> "durée ${ClassementObtenir.minutes(fichier)}, référence ${ClassementObtenir.minutes(cat)}"
        }
    }

    // --- Fusion MusicBrainz <- Discogs ---

    /**
     * Fusionne la reference MusicBrainz avec celle de Discogs et renseigne le statut du recoupement
     * de duree. Sans reference MusicBrainz, celle de Discogs est renvoyee ; si Discogs n'a pas ete
     * consulte, MusicBrainz est renvoye tel quel.
     */
    fun combiner(mb: ReferenceTitre?, dg: ReferenceTitre?, discogsConsulte: Boolean): ReferenceTitre? {
        // Without a MusicBrainz reference, the Discogs reference is returned as is and marked as
        // confirmed.
        if (mb == null) return dg?.copy(discogs = DISCOGS_CONFIRME)
        if (!discogsConsulte) return mb
        if (dg == null) return mb.copy(discogs = DISCOGS_ABSENT)
        val statut = when {
            // An unknown duration on either side counts as confirmed, not as a difference.
            mb.dureeS == null || dg.dureeS == null -> DISCOGS_CONFIRME
            // Example: MusicBrainz 215 s and Discogs 218 s differ by 3, which is confirmed; 219 s
            // differs by 4, which gives "durée différente".
            abs(mb.dureeS - dg.dureeS) <= ECART_MEME -> DISCOGS_CONFIRME
            else -> DISCOGS_DUREE
        }
        // MusicBrainz values always win; Discogs only fills a missing duration or type.
        return mb.copy(dureeS = mb.dureeS ?: dg.dureeS, type = mb.type ?: dg.type, discogs = statut)
    }

    // --- (de)serialisation JSON ---

    fun versJson(r: ReferenceTitre?): String = buildJsonObject {
        if (r == null) put("aucune", true) else {
            put("titre", r.titre)
            r.version?.let { put("version", it) }; r.famille?.let { put("famille", it) }
            r.dureeS?.let { put("duree", it) }; r.annee?.let { put("annee", it) }
            r.type?.let { put("type", it) }; put("source", r.source)
            r.mbid?.let { put("mbid", it) }; r.discogs?.let { put("discogs", it) }
            r.groupe?.let { put("groupe", it) }
        }
    }.toString()

    fun depuisJson(s: String?): Result<ReferenceTitre?> {
        // Empty or non-object input fails with "illisible".
        val o = analyser(s.orEmpty())?.objet() ?: return Result.failure(IllegalArgumentException("illisible"))
        // An explicit "no reference" is a success with null, distinct from a failure.
        if ((o["aucune"] as? JsonPrimitive)?.content == "true") return Result.success(null)
        val titre = o.texte("titre") ?: return Result.failure(IllegalArgumentException("sans titre"))
        return Result.success(ReferenceTitre(
            titre = titre, version = o.texte("version"), famille = o.texte("famille"),
            dureeS = o.entier("duree")?.toInt(), annee = o.entier("annee")?.toInt(),
            type = o.texte("type"), source = o.texte("source") ?: MUSICBRAINZ,
            mbid = o.texte("mbid"), discogs = o.texte("discogs"), groupe = o.texte("groupe"),
        ))
    }
}
