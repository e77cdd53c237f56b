package fr.talraria.acemymusic.coeur

import java.text.Normalizer
import kotlin.math.max
import kotlin.math.min

/**
 * Rotation équitable de « Ma radio » : clés normalisées (artiste, titre, album),
 * paramètres adaptatifs de séparation et de répétition, poids des sources aimées.
 */
object RotationEquitable {

    /**
     * The constants from here down are not used by any of the functions shown in this object.
     */
    const val ESSAIS_REJET = 64
    const val ETALEMENT_MAX = 4.0
    const val EXHAUSTIF_MAX = 256
    const val NIVEAUX = 6
    const val PASSES_FENETRE_S = 7_776_000L
    const val PASSES_MAX = 3
    const val PENALITE_PASSE = 0.1
    const val PLANCHER = 0.25
    const val POIDS_AIME = 3.0
    const val POIDS_MAX = 3.0
    const val RECENTS_MAX = 200
    const val VERSION = 1

    private val MARQUES = Regex("""\p{Mn}+""")
    private val HORS = Regex("[^a-z0-9]")
    private val ESPACES = Regex(" +")

    /** Rotation équitable : Normaliser(n) — NFKD, sans diacritiques, minuscules,
     *  ligatures dépliées, ponctuation → espace, espaces réduits, trim. */
    fun norm(texte: String): String {
        val decomp = Normalizer.normalize(texte, Normalizer.Form.NFKD)
        // NFKD has already split accented letters into base letter plus mark, so removing the
        // marks turns "é" into "e".
        var s = decomp.replace(MARQUES, "")
        s = s.lowercase()
        // NFKD leaves œ, æ and ß whole. This runs after lowercase so that "Œ" is also caught, and
        // before HORS, which would otherwise turn these letters into spaces.
        s = s.replace("œ", "oe").replace("æ", "ae").replace("ß", "ss")
        // Any letter outside a–z becomes a space, so a name written only in a non-Latin script
        // normalizes to "".
        s = s.replace(HORS, " ")
        s = s.replace(ESPACES, " ").trim()
        return s
    }

    /** Artiste(m) : clé d'artiste — premier artiste avant un feat. */
    fun cleArtiste(artiste: String): String {
        if (artiste.isEmpty()) return ""
        // "Daft Punk feat. Pharrell" normalizes to "daft punk feat pharrell", and the key is "daft
        // punk". A name that starts with "feat" gives "".
        return norm(artiste).split(' ')
            .takeWhile { it !in setOf("feat", "ft", "featuring") }
            .joinToString(" ")
    }

    /** Clé d'écart d'un titre : artiste principal | titre normalisés. */
    fun cleTitre(artiste: String, titre: String): String =
        "${cleArtiste(artiste)}|${norm(titre)}"

    /** Clés album **génériques** ignorées. */
    val ALBUMS_GENERIQUES = setOf(
        "", "single", "singles", "inconnu", "unknown", "unknown album", "album inconnu"
    )

    /** Album(m) : clé d'album normalisée, ou « » si générique/vide. */
    fun cleAlbum(album: String): String {
        val k = norm(album)
        return if (k in ALBUMS_GENERIQUES) "" else k
    }

    /** Séparations artiste/album (en morceaux) et fenêtre de répétition (titres, secondes). */
    data class Parametres(
        val separationArtiste: Int,
        val separationAlbum: Int,
        val repetitionTitres: Int,
        val repetitionS: Long
    )

    /** Séparation : min(10, artistes/3) ; répétition : min(100, eligibles/2) titres
     *  et min(10800, eligibles·90) s. */
    fun parametres(eligibles: Int, artistes: Int): Parametres {
        /**
         * 20 artists give a separation of 6, and 30 or more give the cap of 10. 50 eligibles give
         * 25 titles and 4500 s, and the 10800 s cap is reached at 120. Zero in either input gives
         * 0.
         */
        val shutter = min(10, artistes / 3)
        val rep = min(100, eligibles / 2)
        val dureeRep = min(10800L, eligibles.toLong() * 90)
        return Parametres(shutter, shutter, rep, dureeRep)
    }

    /** Poids d'un morceau par source :
     *  `min(POIDS_MAX, max(aimé ? 3 : 1, fois ≤ 1 ? 1 : fois ≤ 3 ? 2 : 3))`. */
    fun poidsSource(aime: Boolean, fois: Int): Double {
        // A loved track played 5 times gives max(3, 3) = 3. An unloved track played 2 times gives
        // 2. Zero or negative plays count as 1.
        val fidelite = if (!aime) 1.0 else 3.0
        val intensite = when {
            fois <= 1 -> 1.0
            fois <= 3 -> 2.0
            else -> 3.0
        }
        return min(POIDS_MAX, max(fidelite, intensite))
    }
}
