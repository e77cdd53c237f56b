package fr.talraria.acemymusic.coeur

/**
 * Cases « typographiques » : vignette de repli dessinée à partir d'une clé
 * stable. Deux pistes de la même clé ont donc toujours la même couleur et
 * les mêmes initiales.
 *
 * Logique pure (aucune dépendance Android) : la couleur est calculée depuis
 * une teinte dérivée d'un hachage stable de la clé (pas de `hashCode()` JVM),
 * puis convertie en ARGB entier (`0xFF_RRGGBB`).
 */
object CaseTypographique {
    /**
     * Teinte stable dans [0, 360) tirée d'un hachage multiplicatif (× 31) sur
     * 32 bits, point de code par point de code.
     */
    fun teinte(texte: String): Int {
        var h = 0L
        var i = 0
        while (i < texte.length) {
            val pt = texte.codePointAt(i)
            // Masking to 32 bits keeps h non-negative and bounded, so the same text gives the same
            // hue on every run and platform.
            h = ((h * 31L) + pt) and 0xFFFFFFFFL
            i += Character.charCount(pt)
        }
        // Example: "ab" gives 97 × 31 + 98 = 3105, and 3105 % 360 = 225.
        return (h % 360L).toInt()
    }

    fun couleurArgb(
        teinte: Int,
        saturation: Double = 0.45,
        luminosite: Double = 0.38,
    ): Int {
        val c = (1 - kotlin.math.abs(2 * luminosite - 1)) * saturation
        // Wraps negative or oversized hues into 0 until 360 before dividing by 60, so h.toInt()
        // stays within 0..5.
        val h = ((teinte % 360) + 360) % 360 / 60.0
        val x = c * (1 - kotlin.math.abs((h % 2) - 1))
        val (r1, g1, b1) = when (h.toInt()) {
            0 -> Triple(c, x, 0.0)
            1 -> Triple(x, c, 0.0)
            2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c)
            4 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        val m = luminosite - c / 2
        // With the defaults, c = 0.76 × 0.45 = 0.342 and m = 0.38 − 0.171 = 0.209. coerceIn keeps
        // each rounded channel within one byte.
        fun c8(v: Double): Int = Math.round((v + m) * 255).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (c8(r1) shl 16) or (c8(g1) shl 8) or c8(b1)
    }

    /** Raccourci : clé stable -> couleur ARGB de la case. */
    fun couleurCase(cleAime: String, titre: String = ""): Int =
        couleurArgb(teinte(cleAime.ifEmpty { titre }))

    /**
     * Initiales : première lettre des deux premiers mots de l'artiste (ou du
     * titre si l'artiste est vide). Source vide ou sans premier mot → "?".
     */
    fun initiales(artiste: String, titre: String): String {
        val source = artiste.ifEmpty { titre }.ifEmpty { "?" }
        // Punctuation and symbols become spaces, so "AC/DC" splits into two words and gives "AD".
        val nettoye = source.replace(Regex("[^\\p{L}\\p{N} ]+"), " ").trim()
        val mots = nettoye.split(Regex("\\s+"))
        val premiere = mots.getOrNull(0)?.takeIf { it.isNotEmpty() }?.let { premiere(it) } ?: "?"
        val seconde = mots.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { premiere(it) } ?: ""
        return (premiere + seconde).uppercase()
    }

    private fun premiere(mot: String): String {
        if (mot.isEmpty()) return ""
        // Reads a whole code point, so a letter outside the BMP is not cut in half.
        val pt = mot.codePointAt(0)
        return String(Character.toChars(pt))
    }
}
