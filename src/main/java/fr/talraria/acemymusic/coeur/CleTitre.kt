package fr.talraria.acemymusic.coeur

import java.text.Normalizer
import java.util.Locale

/**
 * Clé stable identifiant un titre aimé. Clé de correspondance « lâche » : accents, parenthèses/crochets et
 * « feat. » final retirés, ponctuation réduite à des espaces, pour reconnaître la même chanson même si un
 * signe change.
 */
object CleTitre {
    /**
     * NFKD splits accented letters into base letter plus combining mark so MARQUES can strip the
     * mark; œ and æ do not decompose, so they are spelled out before AUTRES would erase them.
     * Only a text that AUTRES would erase whole keeps its letters of non-Latin scripts (Cyrillic,
     * kana, Han…), through NON_LETTRES.
     * Example: "Café (Live) feat. X" gives "cafe".
     */
    fun normaliser(texte: String): String =
        Normalizer.normalize(texte, Normalizer.Form.NFKD)
            .lowercase(Locale.ROOT)
            .replace(MARQUES, "") // accents
            .replace(CROCHETS, " ") // parenthèses/crochets (version longue, remastered…)
            .replace(FEAT, " ") // un « feat./ft. » final n'identifie pas le morceau
            .replace("&", " et ")
            .replace("œ", "oe")
            .replace("æ", "ae")
            .let { t -> t.replace(AUTRES, " ").takeIf { it.isNotBlank() } ?: t.replace(NON_LETTRES, " ") }
            .trim()
            .split(Regex(" +"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /** Clé « artiste|titre », chaque partie normalisée. */
    fun cleAime(artiste: String, titre: String): String = "${normaliser(artiste)}|${normaliser(titre)}"

    private val MARQUES = Regex("[\\p{Mn}\\p{Me}]+")
    private val CROCHETS = Regex("[(\\[{][^)\\]}]*[)\\]}]")
    /**
     * Needs whitespace on both sides, so a bare "feat." at the very end with nothing after it is
     * kept.
     */
    private val FEAT = Regex("\\s(feat\\.?|ft\\.?|featuring)\\s.*$")
    private val AUTRES = Regex("[^a-z0-9]+")
    private val NON_LETTRES = Regex("(?:[^a-z0-9\\p{L}]|[\\p{IsLatin}&&[^a-z]])+")
}
