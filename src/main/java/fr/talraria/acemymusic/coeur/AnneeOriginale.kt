package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Année de PREMIÈRE publication, tirée des réponses MusicBrainz : on prend la plus
 * ancienne date parmi les parutions retenues comme originales (un live ou une compilation
 * n'est jamais un original).
 */
object AnneeOriginale {

    /** Année d'une date partielle (`2019-06-03`→2019). Hors plausibilité → null. */
    fun annee(date: String?): Int? {
        // Only four digits at the very start count, after optional spaces. So "2019-06-03" gives
        // 2019, "06/2019" gives null, and a year outside 1000..2100 also gives null.
        val a = ANNEE.find(date ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: return null
        return a.takeIf { it in 1000..2100 }
    }

    private val ANNEE = Regex("""^\s*([0-9]{4})""")
    /**
     * Lowercases and drops everything but letters and digits. "Various Artists" becomes
     * "variousartists", which is the form VARIOUS expects.
     */
    private fun cle(s: String) = NON_ALNUM.replace(s.lowercase(), "")
    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Only JSON strings are read; a number, a JSON null or an object under the key gives null.
     */
    private fun texte(o: JsonObject?, k: String) = (o?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Names are joined with their join phrases, so "A" + " feat. " + "B" gives "A feat. B".
     */
    private fun credit(o: JsonObject?): String =
        ((o?.get("artist-credit") as? JsonArray) ?: emptyList<JsonElement>())
            .filterIsInstance<JsonObject>()
            .joinToString("") { (texte(it, "name") ?: "") + (texte(it, "joinphrase") ?: "") }
            .trim()

    /** Types primaires retenus pour un groupe de parutions. */
    private val TYPES = setOf("Album", "Single", "EP")

    /**
     * Plus ancienne année parmi les parutions d'un enregistrement retenues comme originales.
     *
     * @param artiste nom d'artiste ; seules les éditions de CET artiste sont retenues (on écarte
     * les compilations où il n'est qu'invité). À défaut, celui de l'enregistrement.
     */
    private fun parutions(r: JsonObject, artiste: String?): Int? {
        // An explicit artiste wins over the recording's credit, even when empty. An empty key
        // turns off the artist check in dateOriginale.
        val ref = cle(artiste ?: credit(r))
        val releases = (r["releases"] as? JsonArray) ?: emptyList()
        return releases.filterIsInstance<JsonObject>()
            .mapNotNull { annee(dateOriginale(it, ref)) }
            .minOrNull()
    }

    /** Année portée par un enregistrement (objet `recording`) : la plus ancienne parution
     * retenue comme originale, sinon sa DATE DE PREMIÈRE PARUTION si MusicBrainz la renseigne. */
    fun de(rec: JsonObject?, artiste: String? = null): Int? {
        if (rec == null) return null
        // first-release-date is used only when no release passes dateOriginale, so a compilation's
        // earlier date cannot win here.
        return parutions(rec, artiste) ?: annee(texte(rec, "first-release-date"))
    }

    /** Réenregistrements MARQUÉS (le champ `disambiguation`) : ce sont les seuls qu'on élimine a priori. */
    private val REENREGISTRE = Regex("live|re-?record|nouvel|new version|session|demo", RegexOption.IGNORE_CASE)

    /**
     * Année minimale des ÉQUIVALENTS d'un morceau : versions du MÊME titre et du MÊME artiste,
     * hors réenregistrements marqués.
     */
    fun equivalents(enregistrements: List<JsonObject>, artiste: String, titre: String): Int? {
        val ref = cle(artiste)
        val t = cle(titre)
        // An empty title key would match every untitled recording, so nothing is returned.
        if (t.isEmpty()) return null
        return enregistrements.mapNotNull { r ->
            if (cle(texte(r, "title") ?: "") != t) return@mapNotNull null
            val credit = cle(credit(r))
            // Keys match if either contains the other ("beatles" and "thebeatles"). The check is
            // skipped when either key is empty.
            if (ref.isNotEmpty() && credit.isNotEmpty() && ref.contains(credit).not() && credit.contains(ref).not())
                return@mapNotNull null
            if (REENREGISTRE.containsMatchIn(texte(r, "disambiguation") ?: "")) return@mapNotNull null
            // With null, each recording is filtered against its own credit.
            parutions(r, null)
        }.minOrNull()
    }

    /**
     * A null response, malformed JSON or a non-object root gives null instead of throwing.
     */
    fun equivalents(reponse: String?, artiste: String, titre: String): Int? = runCatching {
        val racine = Json.parseToJsonElement(reponse ?: return null) as? JsonObject ?: return null
        val enregistrements = (racine["recordings"] as? JsonArray) ?: emptyList()
        equivalents(enregistrements.filterIsInstance<JsonObject>(), artiste, titre)
    }.getOrNull()

    /**
     * Parutions des enregistrements équivalents à [rec] : même titre, même artiste, autre
     * identifiant, hors réenregistrements marqués.
     */
    fun parutionsEquivalentes(
        enregistrements: List<JsonObject>,
        rec: JsonObject,
    ): List<JsonObject> {
        val titre = cle(texte(rec, "title") ?: "")
        val credit = cle(credit(rec))
        if (titre.isEmpty()) return emptyList()
        return enregistrements.filter { r ->
            if (texte(r, "id") == texte(rec, "id")) return@filter false
            if (cle(texte(r, "title") ?: "") != titre) return@filter false
            val autre = cle(credit(r))
            if (credit.isNotEmpty() && autre.isNotEmpty() && !credit.contains(autre) && !autre.contains(credit))
                return@filter false
            !REENREGISTRE.containsMatchIn(texte(r, "disambiguation") ?: "")
        }.flatMap { ((it["releases"] as? JsonArray) ?: emptyList()).filterIsInstance<JsonObject>() }
    }

    /** Clé de comparaison d'un artiste. */
    fun cleArtiste(rec: JsonObject?, artiste: String? = null): String =
        cle(artiste ?: credit(rec))

    /**
     * Compared against lowercased values, so these must stay lowercase.
     */
    private val SECONDAIRES_EXCLUS = setOf(
        "compilation", "soundtrack", "dj-mix", "mixtape/street",
        "live", "remix", "demo", "interview", "spokenword", "audiobook",
    )
    private val VARIOUS = setOf("variousartists", "artistesdivers")

    /** Date de sortie d'une PARUTION si elle correspond à une sortie originale studio.
     * Filtre : officielle + album/single/EP studio (non compilatoire) + artiste
     * créditeur SI `artisteCle` est connu (sinon on ne peut pas écarter les
     * compilations où l'artiste n'est qu'un invité). */
    fun dateOriginale(p: JsonObject, artisteCle: String): String? {
        val statut = texte(p, "status")
        // A missing status is accepted; only an explicit non-Official status rejects.
        if (statut != null && statut != "Official") return null
        // With no release-group, primary-type is null and the release is rejected.
        val group = (p["release-group"] as? JsonObject) ?: JsonObject(emptyMap())
        if (texte(group, "primary-type") !in TYPES) return null
        if (((group["secondary-types"] as? JsonArray) ?: emptyList())
                .mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }
                .any { it in SECONDAIRES_EXCLUS }) return null
        // Artiste crédité : ignoré s'il est absent ; une parution « Various Artists » est écartée.
        val credit = cle(credit(p))
        if (credit.isNotEmpty()) {
            // Various-artists releases are rejected before the containment test, which
            // "variousartists" could otherwise pass.
            if (credit in VARIOUS) return null
            if (artisteCle.isNotEmpty() && !artisteCle.contains(credit) && !credit.contains(artisteCle)) return null
        }
        // The group's first release date is preferred over this edition's date. Each is kept only
        // if a plausible year parses.
        return texte(group, "first-release-date")?.takeIf { annee(it) != null }
            ?: texte(p, "date")?.takeIf { annee(it) != null }
    }

    /** L'année à écrire, et le fait qu'un écart reste à valider par l'utilisateur. */
    data class Appliquee(val annee: Int?, val aValider: Boolean)

    /**
     * Année RETENUE entre celle du fichier et celle de la source.
     *
     * @param sure la version d'origine est-elle retenue avec une confiance suffisante pour ECRASER
     *   la date présente : forte → elle remplace ; faible → ne rapporte qu'un écart à valider,
     *   la date présente n'est pas effacée.
     */
    fun appliquee(anneeFichier: Int?, anneeSource: Int?, sure: Boolean, anneeMax: Int? = null): Appliquee =
        when {
            /**
             * Order matters. The future-year check comes before sure, so even a sure source never
             * writes a year above anneeMax.
             */
            anneeSource == null || anneeSource == anneeFichier -> Appliquee(anneeFichier, false)
            // Date AU FUTUR par rapport à l'année maximale : données clairement erronées.
            // On n'applique jamais et on FLAGUE pour validation manuelle
            // plutôt que d'écrire une date impossible (ou d'écraser la valeur correcte du fichier).
            anneeMax != null && anneeSource > anneeMax -> Appliquee(anneeFichier, true)
            /**
             * A missing file year is filled in as well.
             */
            sure -> Appliquee(anneeSource, false)      // remplace la date (présente ou même absente)
            else -> Appliquee(anneeFichier, true)      // confiance faible : à valider, fichier inchangé
        }

    /** Année maximale plausible : l'année courante, ou celle de la date du fichier si elle est
     * plus ancienne (dates nulles, négatives ou antérieures à 1995 ignorées). */
    fun anneeMax(dateFichierMs: Long?, aujourdhui: java.time.LocalDate = java.time.LocalDate.now(java.time.ZoneOffset.UTC)): Int {
        // The year is taken in UTC. Timestamps of 0 or less, or before 1995, are ignored.
        val anneeFichier = dateFichierMs?.takeIf { it > 0L }
            ?.let { java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneOffset.UTC).year }
            ?.takeIf { it >= 1995 }
        // A file stamped earlier than the current year caps the plausible year at its own year.
        return listOfNotNull(aujourdhui.year, anneeFichier).min()
    }

    /** Confiance suffisante pour qu'une proposition de tags écrase la date présente : même artiste,
     * et trouvée par EMPREINTE ou avec un score d'au moins 85. */
    fun sure(p: PropositionTags): Boolean = !p.autreArtiste && (p.via == ViaTags.EMPREINTE || p.score >= 85)
}
