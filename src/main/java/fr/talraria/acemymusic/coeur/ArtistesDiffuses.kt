package fr.talraria.acemymusic.coeur

import java.text.Normalizer

/**
 * Découpe la chaîne libre d'artiste des tags en artiste principal et invités,
 * pour construire la requête MusicBrainz et vérifier un crédit.
 */
object ArtistesDiffuses {

    /** Nombre maximal d'artistes retenus par `decouper`. */
    const val MAX_ARTISTES = 4

    /**
     * Java's \s does not match non-breaking or other Unicode spaces by default, so \p{Z} is added
     * to cover them.
     */
    private const val ESPACE_REGEX = "[\\s\\p{Z}]"
    private val IGNORE_CASE_OPTION = RegexOption.IGNORE_CASE

    private val APOSTROPHES = Regex("[’‘ʼ´`]")
    private val ESPACES = Regex(ESPACE_REGEX.plus('+'))
    private val FEAT_ENCADRE = Regex(
        ESPACE_REGEX.plus("*[(\\[]") +ESPACE_REGEX+ "*" +
            "((?:feat\\.?|ft\\.?|featuring|avec|with)" +ESPACE_REGEX+ "+[^)\\]]*)" +
            "[)\\]]",
        IGNORE_CASE_OPTION,
    )
    private val SEPARATEURS = Regex(
        // `/` ne coupe que s'il touche au moins un blanc (`Galantis / Hook N Sling`).
        // Sans blanc des deux côtés (`AC/DC`) la barre reste dans le nom.
        "${ESPACE_REGEX}*(?:,|;|&|\\+)${ESPACE_REGEX}*|" +
            "${ESPACE_REGEX}+/$ESPACE_REGEX*|" +
            "$ESPACE_REGEX*/${ESPACE_REGEX}+|" +
            "${ESPACE_REGEX}+(?:x|vs\\.?|feat\\.?|ft\\.?|featuring|avec|with|et)" +
            ESPACE_REGEX+"+",
        IGNORE_CASE_OPTION,
    )
    // Un guillemet ou un antislash dans une valeur entre guillemets casserait
    // le littéral de la requête : on les remplace par un blanc.
    private val GUILLEMETS = Regex("[\\\\\"]")
    private val MARQUES = Regex("\\p{Mn}+")
    private val PONCTUATION = Regex("[^a-z0-9]+")

    data class Decoupage(val entier: String, val principal: String, val invites: List<String>)

    fun nettoyer(texte: String): String =
        texte.replace(APOSTROPHES, "'").split(ESPACES).filter { it.isNotEmpty() }.joinToString(" ")

    fun decouper(artiste: String): Decoupage {
        val entier = nettoyer(artiste)
        // A bracketed credit is unwrapped so SEPARATEURS can split on it. "Air (feat. Beck)"
        // becomes "Air feat. Beck", which splits into Air and Beck.
        val avecFeat = entier.replace(FEAT_ENCADRE) { " " + it.groupValues[1] }
        val vus = LinkedHashSet<String>()
        // Duplicates are compared case-insensitively and the first spelling is kept. take runs
        // after the filter, so up to four distinct names remain.
        val artistes = avecFeat.split(SEPARATEURS)
            .map { it.trim() }
            .filter { it.isNotEmpty() && vus.add(it.lowercase()) }
            .take(MAX_ARTISTES)
        return Decoupage(
            entier = entier,
            principal = artistes.firstOrNull().orEmpty(),
            invites = artistes.drop(1),
        )
    }

    private fun echapper(x: String): String = x.replace(GUILLEMETS, " ").trim()

    /**
     * Requête MusicBrainz limitée à `artist` et `recording`. Sans invité, un
     * seul artiste ; avec invités, le nom entier, ou tous les artistes, ou le
     * principal seul.
     */
    fun requete(artiste: String, titre: String): String {
        val decoupage = decouper(artiste)
        val titreExact = "recording:\"" + echapper(titre) + "\""
        if (decoupage.invites.isEmpty()) {
            // principal is empty only when no name survived the split, and entier may then be
            // empty too.
            val baseArtiste = decoupage.principal.ifEmpty { decoupage.entier }
            return "artist:\"" + echapper(baseArtiste) + "\" AND " + titreExact
        }

        val clausesArtistes = (listOf(decoupage.principal) + decoupage.invites)
            .joinToString(" AND ") { "artist:\"" + echapper(it) + "\"" }
        // "Galantis, Hook N Sling" gives: artist:"Galantis, Hook N Sling" OR (artist:"Galantis"
        // AND artist:"Hook N Sling") OR artist:"Galantis".
        val artistesAlternatifs = "artist:\"" + echapper(decoupage.entier) + "\" OR " +
            "($clausesArtistes) OR " +
            "artist:\"" + echapper(decoupage.principal) + "\""
        return "($artistesAlternatifs) AND $titreExact"
    }

    /**
     * NFKD splits accents into combining marks that MARQUES removes, so "Beyoncé" becomes
     * "beyonce". œ and æ do not decompose, so they are replaced by hand.
     */
    private fun mots(texte: String): String =
        Normalizer.normalize(texte, Normalizer.Form.NFKD)
            .lowercase()
            .replace(MARQUES, "")
            .replace("œ", "oe")
            .replace("æ", "ae")
            .replace(PONCTUATION, " ")
            .trim()
            .split(" ")
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    fun contientTous(artiste: String, credit: String): Boolean {
        val decoupage = decouper(artiste)
        // Only credits with several artists are checked. A single artist always gives false.
        if (decoupage.invites.isEmpty()) return false
        val borne = mots(credit).let { " $it " }
        // borne is blank when the credit holds no letter or digit.
        if (borne.isBlank()) return false
        return (listOf(decoupage.principal) + decoupage.invites).all { nomBrut ->
            // Forme normalisée de chaque nom, bornée par un blanc des deux côtés :
            // un contains simple trouverait `Galantis` dans `Galantist`.
            " ${mots(nomBrut).ifEmpty { return@all false }} " in borne
        }
    }
}
