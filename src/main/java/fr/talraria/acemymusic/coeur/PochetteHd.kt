package fr.talraria.acemymusic.coeur

import java.net.URI
import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * Amélioration des pochettes de basse qualité : détection, empreintes de
 * comparaison et adresses de recherche. Logique pure : les décisions
 * reçoivent les octets et les réponses, jamais le réseau.
 */
object PochetteHd {

    /** Version des heuristiques. */
    const val VERSION = "ace-pochette-hd-1"

    /** bas = petite arête < COTE_MIN ou qualité < QUALITE_MIN. */
    const val COTE_MIN = 500
    const val QUALITE_MIN = 50

    /** HD = plus petite arête d’au moins COTE_MIN_HD, et plus de la moitié
     * plus grande que l’originale — sinon ce n’est qu’un redimensionnement. */
    const val COTE_MIN_HD = 800

    /** Seuils pour juger que deux empreintes sont la même image. */
    const val HAMMING_MAX = 8
    const val ECART_MOYEN_MAX = 8.0
    const val ECART_MAX = 40

    /** Écart relatif maximal entre les rapports largeur/hauteur. */
    const val RAPPORT_MAX = 0.03

    /** Recherches simultanées. */
    const val SIMULTANEES = 2

    /** Un échec n’est rejoué qu’au bout de 30 jours. */
    const val ECHEC_GARDE_S: Long = 30L * 24 * 3600

    /** Pourquoi une pochette est « basse » ; vide = adéquate. */
    fun raisons(largeur: Int, hauteur: Int, qualite: Int?): List<String> = buildList {
        if (minOf(largeur, hauteur) < COTE_MIN) add("taille")
        // A null quality adds no compression reason.
        if (qualite != null && qualite < QUALITE_MIN) add("compression")
    }

    /** Table de quantification JPEG → qualité 1..100 (inverse de la mise à
     * l’échelle de la libjpeg). */
    fun qualite(table: IntArray): Int {
        // Average scaling relative to the standard table, inverted as libjpeg scales. A table
        // equal to LUMA gives taux 100, echelle 50 and quality 50. Half of LUMA gives taux 50 and
        // quality 75. Double LUMA gives taux 200 and quality 25.
        val taux = table.sum() * 100.0 / LUMA.sum()
        val echelle = if (taux <= 100) (200 - taux) / 2 else 5000.0 / taux
        return (echelle + 0.5).toInt().coerceIn(1, 100)
    }

    /** Première table de luminance d’un JPEG, en qualité effective ; null si
     * absente (avant le scan) ou trop tronquée pour conclure sans risque.
     * Les marqueurs sans longueur (SOI, RST0-7, TEM) avancent de deux octets. */
    fun qualiteJpeg(o: ByteArray): Int? {
        if (o.size < 4 || o[0] != 0xFF.toByte() || o[1] != 0xD8.toByte()) return null
        var i = 2
        // Four bytes are needed to read a marker and its length.
        while (i + 4 <= o.size) {
            // A missing 0xFF where a marker must be means the length walk lost sync, so no guess
            // is made.
            if (o[i] != 0xFF.toByte()) return null
            val marqueur = o[i + 1].toInt() and 0xFF
            // A table defined after SOS, or none before EOI, yields null.
            if (marqueur == 0xD9 || marqueur == 0xDA) return null
            if (marqueur == 0xD8 || marqueur in 0xD0..0xD7 || marqueur == 0x01) { i += 2; continue }
            val longueur = ((o[i + 2].toInt() and 0xFF) shl 8) or (o[i + 3].toInt() and 0xFF)
            if (marqueur == 0xDB) {
                var p = i + 4
                val fin = minOf(o.size, i + 2 + longueur)
                while (p < fin) {
                    val info = o[p].toInt() and 0xFF
                    val precision = info shr 4
                    val identifiant = info and 0x0F
                    // Precision 0 means 8-bit entries (64 bytes); otherwise 16-bit big-endian
                    // entries (128 bytes).
                    val taille = if (precision == 0) 64 else 128
                    if (p + 1 + taille > o.size) return null
                    // Only the first table with destination 0 is read. Other tables in the same
                    // segment are skipped.
                    if (identifiant == 0) {
                        val table = IntArray(64) { k ->
                            if (precision == 0) o[p + 1 + k].toInt() and 0xFF
                            else ((o[p + 1 + 2 * k].toInt() and 0xFF) shl 8) or (o[p + 1 + 2 * k + 1].toInt() and 0xFF)
                        }
                        return qualite(table)
                    }
                    p += 1 + taille
                }
            }
            // The segment length counts its own two bytes but not the marker, so the next marker
            // starts at i + 2 + longueur.
            i += 2 + longueur
        }
        return null
    }

    /** Moyennes par cellule sur une grille cols×rows. */
    private fun grille(rgb: IntArray, l: Int, h: Int, cols: Int, rows: Int): Array<DoubleArray> {
        val sommes = Array(cols * rows) { LongArray(3) }
        val compte = IntArray(cols * rows)
        for (y in 0 until h) {
            // Integer mapping keeps the index in 0..rows-1. An image smaller than the grid leaves
            // some cells empty, and these average 0.0.
            val cy = y * rows / h
            for (x in 0 until l) {
                val c = cy * cols + x * cols / l
                val p = rgb[y * l + x]
                sommes[c][0] += ((p shr 16) and 0xFF).toLong()
                sommes[c][1] += ((p shr 8) and 0xFF).toLong()
                sommes[c][2] += (p and 0xFF).toLong()
                compte[c]++
            }
        }
        return Array(cols * rows) { c ->
            DoubleArray(3) { ch -> if (compte[c] == 0) 0.0 else sommes[c][ch].toDouble() / compte[c] }
        }
    }

    @Serializable
    data class Empreinte(val l: Int, val h: Int, val dhash: String, val couleurs: String)

    /** dHash 8×8 (écarts de luminance entre voisines) + couleurs moyennes en
     * grille 16×16, le tout en hex minuscules. */
    fun empreinte(rgb: IntArray, l: Int, h: Int): Empreinte {
        require(l > 0 && h > 0 && rgb.size >= l * h)
        /**
         * Nine columns give eight horizontal neighbour pairs per row, for 64 bits.
         */
        val petites = grille(rgb, l, h, 9, 8)
        val lum = DoubleArray(9 * 8) { c ->
            val (r, g, b) = petites[c]
            0.299 * r + 0.587 * g + 0.114 * b
        }
        var bits = 0L
        for (y in 0 until 8) for (x in 0 until 8) {
            // The first comparison ends up as the most significant bit.
            bits = (bits shl 1) or (if (lum[y * 9 + x] > lum[y * 9 + x + 1]) 1L else 0L)
        }
        val grandes = grille(rgb, l, h, 16, 16)
        val couleurs = buildString {
            grandes.forEach { (r, g, b) ->
                append("%02x%02x%02x".format((r + 0.5).toInt(), (g + 0.5).toInt(), (b + 0.5).toInt())) }
        }
        /**
         * toHexString drops leading zeros; padding keeps the hash at 16 digits.
         */
        return Empreinte(l, h, java.lang.Long.toHexString(bits).padStart(16, '0'), couleurs)
    }

    data class Comparaison(val meme: Boolean, val hamming: Int, val ecartMoyen: Double, val ecartMax: Int)

    private fun octets(hex: String) = ByteArray(hex.length / 2) {
        hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
    }

    fun comparer(a: Empreinte, b: Empreinte): Comparaison {
        // Parsed unsigned because the top bit of the hash may be set; malformed hex throws.
        val hamming = (java.lang.Long.parseUnsignedLong(a.dhash, 16) xor
                java.lang.Long.parseUnsignedLong(b.dhash, 16)).countOneBits()
        val ca = octets(a.couleurs)
        val cb = octets(b.couleurs)
        val cellules = minOf(ca.size, cb.size) / 3
        var ecartMax = 0
        var total = 0
        for (c in 0 until cellules) {
            var ecart = 0
            for (ch in 0..2) {
                val i = c * 3 + ch
                // A cell's gap is its largest channel difference, not the sum.
                ecart = maxOf(ecart, abs((ca[i].toInt() and 0xFF) - (cb[i].toInt() and 0xFF)))
            }
            total += ecart
            ecartMax = maxOf(ecartMax, ecart)
        }
        // With no comparable cells the mean is set to the maximum, so the images are not judged
        // the same.
        val ecartMoyen = if (cellules == 0) 255.0 else total.toDouble() / cellules
        val rapportRef = a.l.toDouble() / a.h
        val rapportCandidat = b.l.toDouble() / b.h
        // Relative aspect gap. For example, 1.00 against 1.02 gives 0.02 / 1.02 ≈ 0.0196, within
        // RAPPORT_MAX.
        val coherent = abs(rapportRef - rapportCandidat) / maxOf(rapportRef, rapportCandidat)
        // Exactly 256 cells is required, so a fingerprint that is not a full 16×16 grid never
        // matches.
        val meme = cellules == 256 && coherent <= RAPPORT_MAX &&
                hamming <= HAMMING_MAX && ecartMoyen <= ECART_MOYEN_MAX && ecartMax <= ECART_MAX
        return Comparaison(meme, hamming, ecartMoyen, ecartMax)
    }

    /** La candidate vaut-elle l’effort : HD vrai (≥ COTE_MIN_HD sur l’arête
     * min) et arête min plus de 1,5× celle de la petite — sinon ce n’est
     * qu’un redimensionnement. */
    fun plusGrande(petite: Empreinte, grande: Empreinte): Boolean {
        val mPetite = minOf(petite.l, petite.h)
        val mGrande = minOf(grande.l, grande.h)
        // Integer form of mGrande > 1.5 × mPetite. With a 600 px edge, 900 fails and 901 passes if
        // also ≥ 800.
        return mGrande >= COTE_MIN_HD && mGrande * 2 > mPetite * 3
    }

    // --- Adresses (URL dérivée validée, puis réécriture) ---

    private val ITUNES_TAILLE = Regex("/\\d+x\\d+bb(\\.[A-Za-z]+)?$")

    /** iTunes : jpg à 100 px → .../1000x1000bb.jpg. */
    fun itunesGrande(url: String?): String? {
        val https = Adresses.httpsPublique(url) ?: return null
        val hote = runCatching { URI(https).host?.lowercase() }.getOrNull() ?: return null
        if (!hote.endsWith(".mzstatic.com") || !ITUNES_TAILLE.containsMatchIn(https)) return null
        // The regex is anchored at the end, so only the final size segment is replaced. Any
        // extension becomes .jpg: …/100x100bb.jpg → …/1000x1000bb.jpg.
        return ITUNES_TAILLE.replace(https, "/1000x1000bb.jpg")
    }

    /** Hôtes Google dont les images acceptent un suffixe de taille =wNNN-hNNN. */
    private val LH3_HOTES = setOf("lh3.googleusercontent.com", "yt3.googleusercontent.com",
        "yt3.ggpht.com")

    private fun lh3(url: String?, suffixe: String): String? {
        val https = Adresses.httpsPublique(url) ?: return null
        val hote = runCatching { URI(https).host?.lowercase() }.getOrNull() ?: return null
        if (hote !in LH3_HOTES) return null
        // Everything from the first '=' is dropped before the new suffix; a URL without '=' is
        // kept whole.
        return https.substringBefore('=') + suffixe
    }

    /** Grande : base=w1200-h1200. */
    fun lh3Grande(url: String?) = lh3(url, "=w1200-h1200")
    /** Vignette : base=w226-h226. */
    fun lh3Vignette(url: String?) = lh3(url, "=w226-h226")

    /** Cover Art Archive : image de face de la release, en 1200 et 250 px. */
    fun caaGrande(release: String) = "https://coverartarchive.org/release/$release/front-1200"
    fun caaVignette(release: String) = "https://coverartarchive.org/release/$release/front-250"
    /** Recherche iTunes : artiste + titre, cinq titres, boutique FR. */
    fun urlItunes(artiste: String, titre: String) =
        "https://itunes.apple.com/search?term=" + UrlOutils.encoder("$artiste $titre") +
        "&entity=song&limit=5&country=FR"

    /**
     * Double quotes are removed so a value cannot close the quoted artist:"…" or track:"…" field.
     */
    private fun nettoyer(s: String) = s.replace("\"", " ").trim()

    /** Deezer : api.deezer.com/search?q=artist:"A" track:"T". */
    fun urlDeezer(artiste: String, titre: String) =
        "https://api.deezer.com/search?q=" + UrlOutils.encoder(
            "artist:\"${nettoyer(artiste)}\" track:\"${nettoyer(titre)}\"") + "&limit=5"

    /** Les tags du résultat correspondent-ils à ceux du fichier ? Normalisés,
     * compris dans un sens ou l'autre, artiste et titre du résultat obligatoires. */
    fun correspond(artiste: String, titre: String, a: String?, t: String?): Boolean {
        val ne = Recherche.normaliser(artiste)
        val nt = Recherche.normaliser(titre)
        val na = Recherche.normaliser(a ?: "")
        val nti = Recherche.normaliser(t ?: "")
        // A result lacking artist or title is always rejected.
        if (na.isEmpty() || nti.isEmpty()) return false
        // An empty file artist accepts any artist.
        val artisteOk = ne.isEmpty() || na.contains(ne) || ne.contains(na)
        // An empty file title matches any result title, since every string contains "".
        val titreOk = nti.contains(nt) || nt.contains(nti)
        return artisteOk && titreOk
    }

    data class Candidat(val source: Source, val vignette: String, val grande: String)

    /** iTunes : deux résultats correspondants max, grandes uniques. */
    fun candidatsItunes(texte: String?, artiste: String, titre: String): List<Candidat> {
        val racine = analyser(texte.orEmpty())?.objet()
        val n = racine?.get("results")?.liste() ?: emptyList()
        return n.mapNotNull { el ->
            val o = el.objet() ?: return@mapNotNull null
            if (!correspond(artiste, titre, o.texte("artistName"), o.texte("trackName")))
                return@mapNotNull null
            val vignette = Adresses.httpsPublique(o.texte("artworkUrl100")) ?: return@mapNotNull null
            val grande = itunesGrande(vignette) ?: return@mapNotNull null
            Candidat(Source.ITUNES, vignette, grande)
        }.distinctBy { it.grande }.take(2)
    }

    /** Deezer : deux résultats correspondants max, les deux tailles servies. */
    fun candidatsDeezer(texte: String?, artiste: String, titre: String): List<Candidat> {
        val racine = analyser(texte.orEmpty())?.objet()
        val n = racine?.get("data")?.liste() ?: emptyList()
        return n.mapNotNull { el ->
            val o = el.objet() ?: return@mapNotNull null
            if (!correspond(artiste, titre, o["artist"]?.objet().texte("name"), o.texte("title")))
                return@mapNotNull null
            val album = o["album"]?.objet()
            val vignette = Adresses.httpsPublique(album.texte("cover_medium")) ?: return@mapNotNull null
            val grande = Adresses.httpsPublique(album.texte("cover_xl")) ?: return@mapNotNull null
            Candidat(Source.DEEZER, vignette, grande)
        }.distinctBy { it.grande }.take(2)
    }

    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** Cover Art Archive via une recherche d'enregistrements MusicBrainz :
     * score ≥ 80, artiste du crédit compatible, la release dont le titre
     * correspond à l'album passe devant l'ordre de MusicBrainz. Deux releases max. */
    fun candidatsCaa(texte: String?, artiste: String, album: String?): List<Candidat> {
        val ne = Recherche.normaliser(artiste)
        val nalb = Recherche.normaliser(album.orEmpty())
        val ids = mutableListOf<Pair<Int, String>>() // rang → release
        val r = analyser(texte.orEmpty())?.objet() ?: return emptyList()
        for (el in r["recordings"]?.liste() ?: emptyList()) {
            val enr = el.objet() ?: continue
            // A recording without a score counts as 0 and is skipped.
            if ((enr.entier("score") ?: 0L) < 80L) continue
            val crediteurs = enr["artist-credit"]?.liste()?.joinToString(" ") { it.objet().texte("name").orEmpty() }
                .orEmpty()
            val nc = Recherche.normaliser(crediteurs)
            // The credit filter applies only when both names are non-empty.
            if (ne.isNotEmpty() && nc.isNotEmpty() && !nc.contains(ne) && !ne.contains(nc) &&
                !ArtistesDiffuses.contientTous(artiste, crediteurs)) continue
            for ((p, rel) in (enr["releases"]?.liste() ?: emptyList()).withIndex()) {
                val o = rel.objet() ?: continue
                val id = o.texte("id") ?: continue
                // Only lowercase MBIDs pass; the id is placed directly in the URL path.
                if (!MBID.matches(id)) continue
                // Rank 0 for an album-title match, otherwise position + 1, so a match outranks all
                // other releases.
                val rang = if (nalb.isNotEmpty() && Recherche.normaliser(o.texte("title").orEmpty()) == nalb) 0 else p + 1
                ids += rang to id
            }
        }
        // The sort is stable and distinct keeps the first occurrence, so each release keeps its
        // best rank.
        return ids.sortedBy { it.first }.map { it.second }.distinct().take(2)
            .map { Candidat(Source.CAA, caaVignette(it), caaGrande(it)) }
    }

    /** Pochette HD retenue pour un fichier. */
    @Serializable
    data class Trouvee(val source: String, val url: String, val l: Int, val h: Int,
                       val le: Long, val ecrite: Boolean = false)

    /** État mémorisé d’un fichier. */
    @Serializable
    data class EtatFichier(
        val taille: Long, val modifie: Long,
        val empreinte: Empreinte? = null, val qualite: Int? = null,
        val raisons: List<String> = emptyList(),
        /** Dernière tentative par id de source. */
        val essais: Map<String, Long> = emptyMap(),
        val hd: Trouvee? = null
    ) { val basse get() = raisons.isNotEmpty() }

    /** Sources de pochettes ; l'id sert de clé dans les essais. */
    enum class Source(val id: String, val nom: String, val partage: String) {
        CAA("caa", "Cover Art Archive", "caa"),
        /**
         * partage is shared by ITUNES and DEEZER; only id is unique and used as the key in essais.
         */
        ITUNES("itunes", "iTunes", "choisie"),
        DEEZER("deezer", "Deezer", "choisie"),
        YOUTUBE("youtube", "YouTube Music", "youtube")
    }

    /** Un fichier est « à chercher » tant qu'une source reste à essayer. */
    fun aChercher(e: EtatFichier, maintenant: Long): Boolean =
        Source.entries.any { aEssayer(e, it, maintenant) }

    /** Source à essayer sur une pochette basse sans HD : jamais essayée, ou
     * dernier essai plus vieux que ECHEC_GARDE_S. */
    fun aEssayer(e: EtatFichier, s: Source, maintenant: Long) =
        e.basse && e.hd == null &&
                (e.essais[s.id]?.let { maintenant - it > ECHEC_GARDE_S } ?: true)

    data class Decompte(val basses: Int, val ameliorees: Int, val aEcrire: Int)

    fun decompte(etats: Collection<EtatFichier>) = Decompte(
        basses = etats.count { it.basse && it.hd == null },
        ameliorees = etats.count { it.hd != null },
        aEcrire = etats.count { it.hd != null && !it.hd.ecrite }
    )

    // Table de luminance standard JPEG (qualité 50).
    private val LUMA = intArrayOf(
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99)
}
