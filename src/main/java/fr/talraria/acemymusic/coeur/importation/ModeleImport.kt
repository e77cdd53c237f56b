package fr.talraria.acemymusic.coeur.importation

/** Longueur maximale par défaut d'un texte importé. */
const val TEXTE_MAX = 200

/**
 * Besides ASCII whitespace matched by \s, this also covers no-break, Unicode and line/paragraph
 * spaces, and U+001C to U+001F.
 */
private val ESPACES = "[\\s\\u00a0\\u0085\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\u001c-\\u001f]+".toRegex()

/** Normalise une donnee textuelle exterieure : enleve les blancs de bord,
 *  reduit chaque suite de blancs a un espace, supprime tout caractere non
 *  imprimable et borne la longueur (en points de code) AVANT stockage. */
fun texteImport(valeur: String?, maxi: Int = TEXTE_MAX): String {
    // Null becomes "". The no-break spaces are trimmed explicitly, and empty pieces from the split
    // are dropped.
    val s = (valeur ?: "").trim { it.isWhitespace() || it == '\u00a0' || it == '\u202f' }
        .split(ESPACES)
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    val sb = StringBuilder()
    var i = 0
    var n = 0
    // The limit counts kept code points, not chars. A surrogate pair counts once and is never
    // split, and dropped characters use none of the budget.
    while (i < s.length && n < maxi) {
        val cp = s.codePointAt(i)
        i += Character.charCount(cp)
        if (imprimable(cp)) {
            sb.appendCodePoint(cp)
            n++
        }
    }
    return sb.toString()
}

/** Refuse controles, formats (bidi…), surrogates bruts, usage prive, non
 *  attribues et separateurs, hormis l'espace ordinaire. */
private fun imprimable(cp: Int): Boolean {
    // getType returns an Int while the category constants are Byte.
    val type = Character.getType(cp).toByte()
    // The final `|| cp == 0x20` applies to the whole chain, so the plain space is the only
    // separator kept.
    return type != Character.CONTROL && type != Character.FORMAT && type != Character.SURROGATE &&
        type != Character.PRIVATE_USE && type != Character.UNASSIGNED &&
        type != Character.LINE_SEPARATOR && type != Character.PARAGRAPH_SEPARATOR &&
        type != Character.SPACE_SEPARATOR || cp == 0x20
}

/** Construit un TitreImporte assaini et borne. */
fun titreImporte(
    artiste: String? = "", titre: String? = "", album: String? = null,
    dureeMs: Long? = null, isrc: String? = null, idVideo: String? = null,
    ajouteLe: String? = null,
): TitreImporte {
    // Only 1 ms up to just under 24 h (86,400,000 ms) is kept. Zero, negative or longer durations
    // become null.
    val duree = dureeMs?.takeIf { it in 1L until 86_400_000L }
    return TitreImporte(
        artiste = texteImport(artiste),
        titre = texteImport(titre),
        album = texteImport(album),
        dureeMs = duree,
        isrc = texteImport(isrc, 12).uppercase(),
        idVideo = texteImport(idVideo, 11),
        ajouteLe = texteImport(ajouteLe, 40),
    )
}
