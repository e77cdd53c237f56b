package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Choix de la parution d'un morceau à partir du JSON MusicBrainz
 * d'un enregistrement.
 */
object Parutions {
    const val REGLE = 2

    private val EXCLUS = setOf("Compilation", "Soundtrack", "DJ-mix", "Interview")

    /** Une variante "live/remix" ne vaut que si le fichier en est une. */
    private val VARIANTES = setOf("Live", "Remix")

    /** Ordre de préférence des types primaires : single < EP < album. */
    private val ORDRE = listOf("Single", "EP", "Album")

    /**
     * Word boundaries keep words like "alive" or "deliver" from counting as a variant.
     */
    private val MOT_VARIANTE =
        Regex("\\b(live|remix|remixe|remixed)\\b", RegexOption.IGNORE_CASE)

    /**
     * Prefers the release group's first release date over this release's own date. Values shorter
     * than four characters are dropped, so take(4) in annee always sees a full year.
     */
    fun date(p: JsonObject): String? = (p["release-group"]?.objet().texte("first-release-date")
        ?.takeIf { it.length >= 4 }
        ?: p.texte("date")?.takeIf { it.length >= 4 })

    /** Année de la parution, retenue seulement entre 1900 et 2100. */
    fun annee(p: JsonObject): Int? = date(p)?.take(4)?.toIntOrNull()?.takeIf { it in 1900..2100 }

    fun type(p: JsonObject): String? {
        val t = p["release-group"]?.objet().texte("primary-type")?.lowercase()
        // Returns the type in lowercase, unlike the raw value that classer compares with ORDRE.
        return t?.takeIf { it in setOf("single", "ep", "album") }
    }

    private fun secondaires(p: JsonObject): Set<String> {
        val rg = p["release-group"]?.objet()
        // With no secondary types the set is empty, so the release passes every exclusion.
        return rg?.get("secondary-types")?.liste()
            ?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet().orEmpty()
    }

    /**
     * Toutes les parutions retenues, dans l'ordre single<EP<album (échéance =
     * dates croissantes).
     */
    fun classer(recording: JsonObject, artiste: String, titre: String): List<JsonObject> {
        // Only the file's title decides whether live or remix releases stay in.
        val live = MOT_VARIANTE.containsMatchIn(titre)
        val artiActu = Correspondance.artistes(artiste)
        // Undated releases sort as "9999", so they come last within their type. ISO dates sort
        // correctly as strings, and ties keep MusicBrainz order because the sort is stable.
        return recording["releases"]?.liste().orEmpty()
            .mapNotNull { it.objet() }
            .filter { rel ->
                // Sans statut, la parution est tenue pour officielle.
                (rel.texte("status") ?: "Official") == "Official"
            }
            .filterNot { rel -> secondaires(rel).any { it in EXCLUS } }
            // live/remix n'est retenu que si le titre du fichier le dit.
            .filterNot { rel -> !live && secondaires(rel).any { it in VARIANTES } }
            // Les parutions créditées à « Various Artists » sont écartées.
            .filterNot { rel ->
                (rel["artist-credit"]?.liste().orEmpty()
                    .joinToString(" ") { it.objet().texte("name").orEmpty() })
                    .contains("Various Artists", ignoreCase = true)
            }
            // La parution doit appartenir à l'artiste du fichier.
            .filter { rel ->
                val credit = rel["artist-credit"]?.liste().orEmpty()
                    .joinToString(" ") { it.objet().texte("name").orEmpty() }
                val cand = Correspondance.artistes(credit)
                // Faute d'artistes d'un côté ou de l'autre, on ne tranche pas.
                artiActu.isEmpty() || cand.isEmpty() || artiActu.any { b ->
                    // Égalité ou inclusion dans un sens comme dans l'autre.
                    cand.any { c -> c == b || c.contains(b) || b.contains(c) }
                }
            }
            .filter { it["release-group"]?.objet().texte("primary-type") in ORDRE }
            .sortedWith(compareBy(
                { ORDRE.indexOf(it["release-group"]?.objet().texte("primary-type")) },
                { date(it) ?: "9999" }
            ))
    }

    /** La première parution dans l'ordre de [classer]. */
    fun choisir(recording: JsonObject, artiste: String, titre: String): JsonObject? =
        classer(recording, artiste, titre).firstOrNull()

    /**
     * Applique à [i] la parution retenue et l'année originale.
     * Pur : reçoit le texte de la réponse MusicBrainz.
     */
    fun appliquer(i: InfosMorceau, reponse: String, artiste: String, titre: String): InfosMorceau {
        // A response that is not a JSON object leaves i unchanged.
        val obj = analyser(reponse)?.objet() ?: return i
        val rel = choisir(obj, artiste, titre) ?: return i
        val enrichi = Morceaux.avecParution(i, rel)
        val originale = AnneeOriginale.de(obj, artiste)
        // The original year replaces the release's year only when one was found.
        return if (originale != null) enrichi.copy(annee = originale) else enrichi
    }
}
