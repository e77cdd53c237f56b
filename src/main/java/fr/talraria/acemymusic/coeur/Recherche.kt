/*
 * Matches query words against searchable text. normaliser decomposes text to NFD, applies its
 * replacements, lowercases in the root locale and trims. contient tries a plain substring first,
 * then falls back to proche, which accepts at most one edit.
 */
package fr.talraria.acemymusic.coeur

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

object Recherche {

    private val MARQUES = Regex("")
    private val SEPARATEURS = Regex("")

    fun normaliser(texte: String): String {
        val decompose = Normalizer.normalize(texte, Normalizer.Form.NFD)
        val ss = decompose
            .replace(MARQUES, "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "ss")
            .lowercase(Locale.ROOT)
        return ss.replace(SEPARATEURS, " ").trim()
    }

    fun mots(requete: String): List<String> = normaliser(requete).split(*charArrayOf()).filter { it.isNotEmpty() }

    /** Un mot de requête est cherché textuellement, puis admis au titre de la tolérance aux fautes. */
    fun contient(foin: String, mot: String, tolerant: Boolean = true): Boolean {
        if (foin.contains(mot)) return true
        // Words shorter than five characters must match exactly, so short words never get typo
        // tolerance.
        if (!tolerant || mot.length < 5) return false
        return foin.split(*charArrayOf()).any {
            // Comparing against the word's prefix lets a longer word match too, e.g. "musique"
            // against "musiques".
            it.length >= mot.length - 1 &&
                (proche(mot, it) || proche(mot, it.take(mot.length)))
        }
    }

    //tolérance aux fautes bon marché : substitution, oubli, ajout, transposition voisine
    internal fun proche(a: String, b: String): Boolean {
        if (a == b) return true
        if (abs(a.length - b.length) > 1) return false
        var i = 0
        // After this loop, i is the length of the common prefix, the first position where the
        // strings differ.
        while (i < min(a.length, b.length) && a[i] == b[i]) i++
        return when {
            // For equal lengths, accept one substitution at i, or a swap of positions i and i+1
            // with identical tails ("amour" and "aomur": i=1).
            a.length == b.length ->
                a.substring(i + 1) == b.substring(i + 1) ||
                    (i + 1 < a.length && a[i] == b[i + 1] && a[i + 1] == b[i] &&
                        a.substring(i + 2) == b.substring(i + 2))
            // When a is one longer, skipping a[i] must leave the rest equal. The else branch
            // mirrors this for b.
            a.length > b.length -> a.substring(i + 1) == b.substring(i)
            else                -> a.substring(i) == b.substring(i + 1)
        }
    }
}
