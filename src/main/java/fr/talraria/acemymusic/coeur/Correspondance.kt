package fr.talraria.acemymusic.coeur

/** Reconnaître le même morceau derrière deux écritures qui diffèrent.
 *  Les parenthèses, "feat.", suffixes de version et séparateurs d'artistes
 *  sont écartés avant la comparaison.
 */
object Correspondance {
    private val PARENTHESES = Regex("""[(\[{][^)\]}]*[)\]}]""")
    private val FEAT = Regex("""\s+(feat\.?|ft\.?|featuring|avec|with)\s+.*$""", RegexOption.IGNORE_CASE)
    private val VERSION = Regex(
        """\s+[-–—:/]\s+.*\b(remaster(ed)?|remix|edit|version|mix|live|mono|stereo|acoustic|acoustique|single|radio|bonus)\b.*$""",
        RegexOption.IGNORE_CASE,
    )
    private val MOTS_VERSION = Regex(
        """\b(remastered|remaster|\d{4} remaster|radio edit|single version|album version|original mix)\b""",
    )
    private val BLANCS = Regex("""\s+""")
    /**
     * Splits on , & / ; + and on a whitespace-surrounded "x" or "vs". So "A & B x C" gives three
     * names.
     */
    private val SEPARATEURS_ARTISTES = Regex("""\s*(?:,|&|/|;|\+)\s*|\s+(?:x|vs\.?)\s+""", RegexOption.IGNORE_CASE)

    /** La forme comparable du titre (les variantes éditoriales en moins) ; "" si rien ne reste. */
    fun titre(t: String): String {
        // Bracketed parts go first, so a version tag inside brackets never reaches the later
        // patterns.
        var s = PARENTHESES.replace(t, " ")
        s = VERSION.replace(s, "")
        s = FEAT.replace(s, "")
        s = Recherche.normaliser(s)
        // Runs after normalisation and is case-sensitive, so it only removes lowercase words.
        s = MOTS_VERSION.replace(s, " ")
        return BLANCS.replace(s, " ").trim()
    }

    /** Les noms d'artistes séparés, normalisés, les invités ôtés. */
    fun artistes(a: String): List<String> {
        var s = PARENTHESES.replace(a, " ")
        s = FEAT.replace(s, "")
        return s.split(SEPARATEURS_ARTISTES)
            .map { Recherche.normaliser(it) }
            .filter { it.isNotEmpty() }
    }

    /** Vrai si les deux écritures désignent probablement le même enregistrement. */
    fun correspond(artisteA: String, titreA: String, artisteB: String, titreB: String): Boolean {
        val tA = titre(titreA)
        // An empty comparable title never matches, even against itself.
        if (tA.isEmpty() || tA != titre(titreB)) return false
        val artA = artistes(artisteA)
        val artB = artistes(artisteB)
        // When either side has no usable artist, the title alone decides.
        if (artA.isEmpty() || artB.isEmpty()) return true
        // Containment in either direction counts, so "abc" matches "abc def".
        return artA.any { a ->
            artB.any { b -> a == b || a.contains(b) || b.contains(a) }
        }
    }
}
