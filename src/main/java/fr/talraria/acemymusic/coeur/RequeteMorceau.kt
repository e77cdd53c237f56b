package fr.talraria.acemymusic.coeur

/**
 * Construit la requête ("artiste titre") d'un morceau. On retire les suffixes de version
 * ("- Radio edit", "- Remastered"...), les mentions de featuring et les blocs entre
 * parenthèses parasites, on sépare les artistes multiples, et on normalise les espaces.
 */
object RequeteMorceau {

    // Tout bloc entre parenthèses, crochets ou accolades.
    private val PARENTHESES = Regex("""[(\[{][^)\]}]*[)\]}]""")

    // Artiste invité : " feat. X", " ft. X", " featuring X", " avec X"... coupé jusqu'à la fin.
    private val FEAT = Regex(
        """\s+(feat\.?|ft\.?|featuring|avec|with)\s+.*$""",
        RegexOption.IGNORE_CASE,
    )

    // Mentions de version ou de crédit qui rendent un bloc encadré inutile.
    private val PARASITE = Regex(
        """\b(radio edit|single edit|edit|remaster(ed)?|\d{4} remaster(ed)?|remasterisee?|""" +
            """single version|album version|version album|original mix|extended mix|mono|stereo|""" +
            """bonus track|explicit|clean|feat\.?|ft\.?|featuring)\b""",
        RegexOption.IGNORE_CASE,
    )

    // Suffixe de version précédé d'un tiret ("Titre - Radio edit"), ancré en fin de texte.
    private val VERSION_FIN = Regex(
        """\s+[-–—]\s+(radio edit|single edit|edit|remaster(ed)?( \d{4})?|\d{4} remaster(ed)?( version)?|""" +
            """single version|album version|original mix|mono|stereo|bonus track)\s*$""",
        RegexOption.IGNORE_CASE,
    )

    // Bloc encadré qui commence par un crédit d'invité ("with", "avec").
    private val INVITE = Regex("""^\s*(with|avec)\s""", RegexOption.IGNORE_CASE)

    // Séparateurs de multi-artistes : virgule, &, /, ;, +, et l'expression ponctuelle " x " / " vs ".
    private val SEP_ARTISTES = Regex("""\s*(?:,|&|/|;|\+)\s*|\s+(?:x|vs\.?)\s+""", RegexOption.IGNORE_CASE)

    // Bloc entre (), [] ou {}, avec les espaces qui le précèdent.
    private val ENCADRE = Regex("""\s*[(\[{]([^)\]}]*)[)\]}]""")

    // " feat. X" / " ft. X" / " featuring X" jusqu'à la fin du titre.
    private val FEAT_FIN = Regex("""\s(feat\.?|ft\.?|featuring)\s.*$""", RegexOption.IGNORE_CASE)

    // Marques qui trahissent qu'un texte est bien un titre et non un artiste.
    private val SEMBLE_TITRE = Regex(
        """[(\[]|\b(radio edit|remaster(ed)?|version)\b""",
        RegexOption.IGNORE_CASE,
    )

    private val ESPACES = Regex("""\s+""")

    /** Réduit les suites d'espaces à un seul et retire ceux des bords. */
    private fun espaces(s: String): String =
        s.split(ESPACES)
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * Sépare "artiste - titre" quand l'artiste est vide, et corrige une inversion
     * artiste/titre quand seul l'artiste ressemble à un titre.
     */
    fun interpreteEtTitre(artiste: String, titre: String): Pair<String, String> {
        val a = artiste.trim()
        val t = titre.trim()
        return if (a.isNotEmpty()) {
            val a0 = a
            val t0 = t
            val aLook = SEMBLE_TITRE.containsMatchIn(a0)
            val tLook = SEMBLE_TITRE.containsMatchIn(t0)
            // Swaps only when the artist alone looks like a title; if both or neither do, the
            // order stays.
            if (aLook && !tLook) t to a else a to t
        } else if (" - " in t) {
            // Splits at the first " - ": "A - B - C" → "A" and "B - C".
            t.substringBefore(" - ").trim() to t.substringAfter(" - ").trim()
        } else {
            a to t
        }
    }

    /** Garde les artistes, sans blocs encadrés ni mentions d'invités, séparés par des espaces. */
    fun interprete(artiste: String): String {
        val a = Nettoyage.texte(artiste).replace(PARENTHESES, " ").replace(FEAT, "")
        // "A & B feat. C" loses " feat. C", then splits into "A B".
        return a.split(SEP_ARTISTES)
            .filter { it.isNotBlank() }
            .joinToString(" ") { espaces(it) }
    }

    /** Retire du titre les versions et crédits parasites. */
    fun titre(titre: String): String {
        var t = Nettoyage.texte(titre)
        t = t.replace(ENCADRE) { m ->
            val contenu = m.groupValues[1]
            // A block stays unless it holds a version or credit mention or starts with with/avec:
            // "Song (Radio Edit)" → "Song", "Song (Live)" is kept.
            if (PARASITE.containsMatchIn(contenu) || INVITE.containsMatchIn(contenu)) " " else m.value
        }
        // Two passes strip stacked suffixes from the end: "Titre - Remastered - Mono" loses " -
        // Mono", then " - Remastered".
        repeat(2) { t = t.replace(VERSION_FIN, "") }
        // A bare " feat. X" outside brackets is cut here, through to the end of the title.
        return espaces(t.replace(FEAT_FIN, ""))
    }

    /** Vrai si aucun interprète ne reste après nettoyage. */
    fun interpreteInconnu(artiste: String, titre: String = ""): Boolean =
        interprete(interpreteEtTitre(artiste, titre).first).isEmpty()

    /** Construit la requête. */
    fun texte(artiste: String, titre: String): String {
        val (a, t) = interpreteEtTitre(artiste, titre)
        val titreNet = titre(t)

        // If cleaning empties the title, as with "(Radio Edit)", the raw title is used so the
        // query keeps one.
        return listOf(interprete(a), titreNet.ifEmpty { t })
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }
}
