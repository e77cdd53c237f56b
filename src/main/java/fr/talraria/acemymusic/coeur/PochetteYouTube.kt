package fr.talraria.acemymusic.coeur

import java.net.URI
import java.util.Locale

/**
 * Pochette YouTube : URL d'origine agrandie au carré, vignette de repli et recadrage des barres
 * noires.
 */
object PochetteYouTube {
    /**
     * Côté du carré d'encodage (544×544) : l'URL YouTube est réécrite en conséquence ([carree]).
     */
    const val COTE = 544

    /** Hôtes de pochettes carrées. */
    private val HOTES_CARRES = setOf(
        "lh3.googleusercontent.com", "yt3.googleusercontent.com", "yt3.ggpht.com",
    )

    /** Suffixe de taille des URL googleusercontent : =sNNN / =wNNN-hMMM[options]. */
    private val TAILLE = Regex("=w\\d+-h\\d+[^/?#]*$|=s\\d+[^/?#]*$")

    /**
     * URL HTTPS de la pochette d'origine taillée à [COTE] (même CDN que l'originale) ; `null` si
     * l'URL n'est pas une pochette YouTube.
     */
    fun carree(url: String?): String? {
        val r = Adresses.httpsPublique(url) ?: return null
        // A URL that fails to parse or has no host gives null; lowercasing with Locale.ROOT keeps
        // the match against the lowercase host set independent of the device locale.
        val hote = runCatching { URI(r).host?.lowercase(Locale.ROOT) }.getOrNull() ?: return null
        if (hote !in HOTES_CARRES) return null
        // An existing size suffix at the end is replaced, otherwise one is appended: "…/abc=s120"
        // becomes "…/abc=w544-h544-l90-rj".
        return if (TAILLE.containsMatchIn(r)) TAILLE.replace(r, "=w$COTE-h$COTE-l90-rj")
        else "$r=w$COTE-h$COTE-l90-rj"
    }

    /** URL de la vignette hqdefault de la vidéo ; `null` si l'id est invalide. */
    fun vignette(videoId: String): String? =
        videoId.takeIf { it matches YouTubeMusic.ID_VIDEO }?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }

    /** Une ligne/colonne est « barre » si tous ses pixels échantillonnés sont presque noirs. */
    private fun ligneSombre(n: Int, sombre: (Int, Int) -> Boolean, i: Int) =
        (0 until n step maxOf(1, n / 48)).all { sombre(it, i) }

    private fun colonneSombre(sombre: (Int, Int) -> Boolean, j: Int, y: IntRange) =
        y.step(maxOf(1, y.count() / 48)).all { sombre(j, it) }

    /**
     * Rognure carrée sur les barres noires, en pixels source : amputer les barres remonte le
     * recadrage au lieu de couper dans le sujet. Fonction pure - la lecture des pixels est fournie
     * par l'appelant ([sombre] = presque noir).
     */
    fun recadrage(largeur: Int, hauteur: Int, sombre: (Int, Int) -> Boolean): Triple<Int, Int, Int> {
        // Avance depuis range.first tant que la borne range.last n'est pas atteinte et que la
        // ligne/colonne courante est sombre.
        fun entaille(range: IntProgression, contient: (Int) -> Boolean): Int {
            var c = range.first
            // The scan stops at range.last without testing it, so no side is trimmed past a third
            // of the image, even when it is all dark.
            while (range.step > 0 && c < range.last || range.step < 0 && c > range.last) {
                if (!contient(c)) break
                c += range.step
            }
            return c
        }
        val haut = entaille(0..hauteur / 3) { ligneSombre(largeur, sombre, it) }
        val bas = entaille(hauteur - 1 downTo hauteur * 2 / 3) { ligneSombre(largeur, sombre, it) }
        // Columns are sampled only between the horizontal bars already found, so the decision
        // rests on picture rows.
        val gauche = entaille(0..largeur / 3) { colonneSombre(sombre, it, haut..bas) }
        val droite = entaille(largeur - 1 downTo largeur * 2 / 3) { colonneSombre(sombre, it, haut..bas) }
        val w = droite - gauche + 1
        val h = bas - haut + 1
        // Example: 640×480 with 60-row bars top and bottom gives haut 60, bas 419, a 640×360 area
        // and the square (140, 60, 360).
        val cote = minOf(w, h).coerceAtLeast(1)
        return Triple(gauche + (w - cote) / 2, haut + (h - cote) / 2, cote)
    }

    /** Quasi-noir : chaque composante RVB sous 24/255. */
    fun presqueNoir(argb: Int): Boolean =
        (argb shr 16 and 0xFF) < 24 && (argb shr 8 and 0xFF) < 24 && (argb and 0xFF) < 24
}
