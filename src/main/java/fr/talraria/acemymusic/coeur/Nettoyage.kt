package fr.talraria.acemymusic.coeur

// Filtres de nettoyage des métadonnées texte.
object Nettoyage {
    // Marqueurs publicitaires, qui ne sont pas de vraies métadonnées.
    private val PUB = Regex("""^(AD|pub|publicit[ée])$""", RegexOption.IGNORE_CASE)
    /**
     * Exactly one space on each side of the hyphen.
     */
    private val IDENTIFIANT = Regex("""^\d+( - \d+)?$""")
    private val SUFFIXE_SKYROCK = Regex("""\s*§\d+\s*$""")
    // Caractères de contrôle (Cc), de format (Cf), privés (Co) et substituts (Cs),
    // sauf U+200D (liaison sans chasse).
    private val CONTROLES = Regex("""[\p{Cc}\p{Cf}\p{Co}\p{Cs}&&[^\u200D]]""")
    private val ESPACES = Regex("""\s+""")

    // Retire les caractères de contrôle, réduit les espaces et tronque à 200 caractères.
    // null donne une chaîne vide.
    fun texte(t: String?): String {
        // Tab and newline are Cc, so they are deleted rather than turned into spaces: "a\tb" gives
        // "ab".
        var out = ESPACES.replace(CONTROLES.replace(t.orEmpty(), ""), " ").trim()
        // Trimmed again because the cut can end on a space.
        if (out.length > 200) out = out.substring(0, 200).trim()
        return out
    }

    fun estPub(t: String) = PUB.matches(t.trim())

    // Artiste de la forme « Nom - Topic » : renvoie « Nom », sinon l'artiste inchangé.
    private val TOPIC = Regex("""^(.*?\S)\s*[-\u2013\u2014]\s*topic$""", RegexOption.IGNORE_CASE)
    /**
     * With no match, the original untrimmed string is returned.
     */
    fun sansTopic(artiste: String) = TOPIC.find(artiste.trim())?.groupValues?.get(1)?.trim() ?: artiste

    // Identifiant numérique (12345 ou 12345 - 1) ; suffixe final du type §42.
    fun estIdentifiant(t: String) = IDENTIFIANT.matches(t.trim())
    fun sansSuffixe(t: String) = SUFFIXE_SKYROCK.replace(t, "")
}
