package fr.talraria.acemymusic.coeur

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer

/** Score de correspondance de tags de métadonnées (similarité de Dice sur bigrammes). */
object ScoreTags {
    const val SEUIL_FORT = 85
    val POIDS: Map<String, Double> = linkedMapOf("titre" to 0.5, "artiste" to 0.3, "duree" to 0.1, "album" to 0.1)
    /**
     * The pattern needs whitespace on both sides of the keyword, so "(feat. x)" is left for ENTRE.
     */
    private val FEAT = Regex("""(?i)[\s\p{Z}]+(?:feat\.?|ft\.?|featuring)[\s\p{Z}]+.*$""")
    private val ENTRE = Regex("""[(\[][^)\]]*[)\]]""")
    /** Mention d'invités (feat., ft., featuring) jusqu'à la fin du texte. */
    private val INVITES = Regex("""(?i)[\s\p{Z}]*[(\[]?[\s\p{Z}]*\b(?:feat\.?|ft\.?|featuring)[\s\p{Z}]+.*$""")

    /** Lettre ou chiffre, y compris les nombres lettres et autres nombres. */
    private fun alphanumerique(cp: Int) = Character.isLetterOrDigit(cp) || when (Character.getType(cp)) {
        Character.LETTER_NUMBER.toInt(), Character.OTHER_NUMBER.toInt() -> true
        else -> false
    }

    /** Artiste principal : le texte sans ses invités, ou le texte entier si rien ne reste. */
    fun artistePrincipal(texte: String?): String? {
        val t = texte?.trim() ?: return null
        // "feat. X" alone would strip to "", so the original text is kept instead.
        return t.replace(INVITES, "").trim().ifEmpty { t }
    }

    /** Normalisation : NFKD sans marques, minuscules, sans feat ni parenthèses, alphanumérique seul. */
    fun normaliser(texte: String?): String {
        val d = Normalizer.normalize(texte ?: "", Normalizer.Form.NFKD)
        val sansMarques = StringBuilder()
        // 6 = NON_SPACING_MARK, 7 = COMBINING_SPACING_MARK
        d.codePoints().forEach { if (Character.getType(it).let { t -> t != 6 && t != 7 }) sansMarques.appendCodePoint(it) }
        val nettoye = sansMarques.toString().lowercase()
            .replace(FEAT, "").replace(ENTRE, " ")
        val resultat = StringBuilder()
        // Spaces are dropped too, so "Hello World" becomes "helloworld" and the bigrams span word
        // boundaries.
        nettoye.codePoints().forEach { if (alphanumerique(it)) resultat.appendCodePoint(it) }
        return resultat.toString()
    }

    /** Similarité de Dice sur les bigrammes des textes normalisés (4 décimales) ; null si l'un est vide. */
    fun similarite(a: String?, b: String?): Double? {
        val na = normaliser(a)
        val nb = normaliser(b)
        if (na.isEmpty() || nb.isEmpty()) return null
        // This also covers equal one-character strings, which have no bigrams.
        if (na == nb) return 1.0
        val ba = bigrammes(na)
        val bb = bigrammes(nb)
        if (ba.isEmpty() || bb.isEmpty()) return 0.0
        val rest = bb.toMutableList()
        var c = 0
        // This is a multiset match: each bigram of b counts at most once. "night" against "nacht"
        // shares only "ht", so 2·1/(4+4) = 0.25.
        for (g in ba) if (rest.remove(g)) c++
        val dice = 2.0 * c / (ba.size + bb.size)
        // The rounding is half-even to 4 decimals.
        return BigDecimal(dice).setScale(4, RoundingMode.HALF_EVEN).toDouble()
    }

    private fun bigrammes(s: String): List<String> {
        val cps = s.codePoints().toArray()
        return (0 until cps.size - 1).map { i -> String(cps, i, 2) }
    }

    /** Accord de durée → 1 / 0,5 / 0. */
    fun accordDuree(a: Double?, b: Double?): Double? {
        // A missing or zero duration drops the criterion instead of scoring 0.
        if (a == null || b == null || a == 0.0 || b == 0.0) return null
        val ecart = Math.abs(a - b)
        return when {
            ecart <= 3 -> 1.0
            ecart <= 10 -> 0.5
            else -> 0.0
        }
    }

    private fun score(titre: String?, artiste: String?, req: RequeteTags, cand: ChampsTags, duree: Double?): Double {
        val critere = linkedMapOf(
            "titre" to similarite(titre, cand.titre),
            "artiste" to similarite(artiste, cand.artiste),
            "duree" to accordDuree(req.duree, duree),
            "album" to similarite(req.album, cand.album),
        )
        val valides = critere.filterValues { it != null }.mapValues { it.value!! }
        if (valides.isEmpty()) return 0.0
        // Absent criteria are dropped and the weights renormalised. Titre 1.0 and artiste 0.5
        // alone give (0.5+0.15)/0.8 → 81.25.
        val poidsReel = valides.entries.sumOf { (c, v) -> POIDS.getValue(c) * v }
        val poidsTotal = valides.keys.sumOf { POIDS.getValue(it) }
        return 100 * poidsReel / poidsTotal
    }

    /** Score 0–100 : le meilleur du sens direct et du sens artiste/titre permutés (pondéré à 0,9). */
    fun scoreTexte(req: RequeteTags, cand: ChampsTags, duree: Double? = null): Int {
        val sens = score(req.titre, req.artiste, req, cand, duree)
        // Covers swapped artist and title tags. The 0.9 factor means equal raw scores favour the
        // direct reading.
        val permute = if (!req.artiste.isNullOrEmpty()) score(req.artiste, req.titre, req, cand, duree) * 0.9 else 0.0
        // rint rounds half to even: 84.5 becomes 84, under SEUIL_FORT.
        return Math.rint(Math.max(sens, permute)).toInt()
    }
}
