/*
 * Reads and writes a Vorbis comment block: a length-prefixed vendor string, a comment count, then
 * length-prefixed "KEY=value" lines, with every length and count stored as a little-endian 32-bit
 * integer. decoder turns raw bytes into a Liste, and encoder writes the same layout back. champs,
 * identifiants and pochette pull tag fields, MusicBrainz identifiers and cover art out of the
 * decoded lines. appliquer returns a new line list with the targeted keys removed and rewritten,
 * so an edit goes decoder, appliquer, then encoder.
 */
package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Lecture et écriture des commentaires Vorbis : un vendeur puis une liste
 * de lignes « CLÉ=valeur ».
 */
object CommentairesVorbis {

    /**
     * fin is the offset just past the last comment in the source array, so a caller can keep
     * reading whatever follows the block.
     */
    class Liste(val vendeur: String, val commentaires: List<String>, val fin: Int)

    private fun u8(o: ByteArray, i: Int) = o[i].toInt() and 0xff

    // Entier 32 bits petit-boutiste
    private fun le32(o: ByteArray, i: Int) =
        u8(o, i) or (u8(o, i + 1) shl 8) or (u8(o, i + 2) shl 16) or (u8(o, i + 3) shl 24)

    /**
     * Writes n low byte first; for example, 300 (0x12C) becomes 2C 01 00 00.
     */
    private fun le32(n: Int) =
        byteArrayOf(n.toByte(), (n shr 8).toByte(), (n shr 16).toByte(), (n ushr 24).toByte())

    fun decoder(d: ByteArray, debut: Int, quoi: String): Liste {
        var p = debut
        // le32 yields a negative Int when the top bit is set, so long rejects negative lengths as
        // well as lengths beyond the remaining bytes, and chaine then never reads past the array.
        fun long(): Int {
            if (p + 4 > d.size) throw ErreurTags("$quoi illisible : commentaires Vorbis tronqués")
            return le32(d, p).also { p += 4 }
                .also { n -> if (n < 0 || n > d.size - p) throw ErreurTags("$quoi illisible : commentaires Vorbis tronqués") }
        }

        fun chaine(n: Int) = String(d, p, n, Charsets.UTF_8).also { p += n }
        val vendeur = chaine(long())
        // Nombre de commentaires : chacun occupe au moins 4 octets
        if (p + 4 > d.size) throw ErreurTags("$quoi illisible : commentaires Vorbis tronqués")
        val n = le32(d, p).also { p += 4 }
        // Each comment needs at least its own 4-byte length, so with 10 bytes left at most 2
        // comments fit. The toLong stops n * 4 from overflowing, and the check runs before the
        // ArrayList is sized from n.
        if (n < 0 || n.toLong() * 4 > d.size - p) throw ErreurTags("$quoi illisible : commentaires Vorbis tronqués")
        val c = ArrayList<String>(n)
        repeat(n) { c.add(chaine(long())) }
        return Liste(vendeur, c, p)
    }

    fun encoder(vendeur: String, c: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        fun ecrire(s: String) {
            val o = s.toByteArray(Charsets.UTF_8)
            out.write(le32(o.size))
            out.write(o)
        }

        ecrire(vendeur)
        out.write(le32(c.size))
        c.forEach(::ecrire)
        return out.toByteArray()
    }

    private fun cle(c: String) = c.substringBefore('=').uppercase()

    /**
     * Lines without '=' are skipped, and the key compare ignores case. An empty value counts as
     * absent, so "TITLE=" gives null.
     */
    fun valeur(c: List<String>, cle: String): String? =
        c.firstOrNull { it.contains('=') && it.substringBefore('=').equals(cle, true) }
            ?.substringAfter('=')
            ?.takeIf { it.isNotEmpty() }

    val CLES = mapOf(
        ChampTag.TITRE to "TITLE",
        ChampTag.ARTISTE to "ARTIST",
        ChampTag.ARTISTE_ALBUM to "ALBUMARTIST",
        ChampTag.ALBUM to "ALBUM",
        ChampTag.ANNEE to "DATE",
        ChampTag.ANNEE_ALBUM to "ALBUMYEAR",
        ChampTag.PISTE to "TRACKNUMBER",
        ChampTag.DISQUE to "DISCNUMBER",
        ChampTag.GENRE to "GENRE",
        ChampTag.BPM to "BPM",
        ChampTag.LICENCE to "LICENSE",
    )

    fun champs(c: List<String>): ChampsTags {
        val propres = mutableMapOf<ChampTag, String>()
        for ((champ, cle) in CLES) valeur(c, cle)?.let { propres[champ] = it }
        // Total lu dans une clé séparée (TRACKTOTAL/TOTALTRACKS,
        // DISCTOTAL/TOTALDISCS) ajouté en « N/M » si le numéro n'en a pas
        // déjà un et si le total est numérique.
        for ((champ, clesTotal) in listOf(
            ChampTag.PISTE to listOf("TRACKTOTAL", "TOTALTRACKS"),
            ChampTag.DISQUE to listOf("DISCTOTAL", "TOTALDISCS"),
        )) {
            val v = propres[champ] ?: continue
            if ('/' in v) continue
            // TRACKTOTAL is tried before TOTALTRACKS. TRACKNUMBER=3 with TRACKTOTAL=12 gives
            // "3/12", while a total such as "12a" is ignored.
            val total = clesTotal.firstNotNullOfOrNull { valeur(c, it) } ?: continue
            if (total.all { it in '0'..'9' }) propres[champ] = "$v/$total"
        }
        return ChampsTags.tolerant(propres)
    }

    fun identifiants(c: List<String>): Identifiants =
        IdentifiantsMusicBrainz.propres(Identifiant.entries.associateWith { id ->
            c.filter { it.contains('=') && it.substringBefore('=').equals(id.vorbis, true) }
                .flatMap { IdentifiantsMusicBrainz.separer(it.substringAfter('=')) }
        })

    const val IMAGE = "METADATA_BLOCK_PICTURE"

    private val IMAGES_ANCIENNES = setOf(IMAGE, "COVERART", "COVERARTMIME")

    /**
     * Pochette embarquée (bloc METADATA_BLOCK_PICTURE, type 3 préféré, sinon
     * le premier lisible) ; null si absente ou illisible.
     */
    fun pochette(c: List<String>): ByteArray? {
        val blocs = c.filter { cle(it) == IMAGE }.mapNotNull { ligne ->
            try {
                val bloc = Base64.getMimeDecoder()
                    .decode(ligne.substringAfter('=').trim())
                FlacVorbis.image(bloc)
            } catch (_: IllegalArgumentException) {
                null // valeur base64 illisible
            }
        }
        // An entry whose first value is 3 wins; otherwise the first decoded image is used.
        return (blocs.firstOrNull { it.first == 3 } ?: blocs.firstOrNull())?.second
    }

    /**
     * Remplace les champs [propres] (une valeur null retire le champ), et — si
     * [pochette] est fourni — la pochette (les images anciennes sont d'abord
     * retirées), et les identifiants MusicBrainz [identifiants] après nettoyage.
     */
    fun appliquer(
        c: List<String>,
        propres: Map<ChampTag, Any?>,
        pochette: ByteArray? = null,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ): List<String> {
        val id = IdentifiantsMusicBrainz.nettoyer(identifiants)
        // A field in propres is listed even when its value is null, which is how null removes it.
        // Setting the track or disc number also drops the separate total keys, so champs cannot
        // later join a stale total to the new number.
        val aTraiter = propres.keys.map { CLES.getValue(it) }.toMutableSet().apply {
            if (ChampTag.PISTE in propres) addAll(listOf("TRACKTOTAL", "TOTALTRACKS"))
            if (ChampTag.DISQUE in propres) addAll(listOf("DISCTOTAL", "TOTALDISCS"))
            if (pochette != null) addAll(IMAGES_ANCIENNES)
        } + id.keys.map { it.vorbis }
        // Untouched lines keep their order, and the replacement lines are appended after them.
        val resultat = c.filter { cle(it) !in aTraiter }.toMutableList()
        for ((cd, v) in propres) v?.let { resultat += "${CLES.getValue(cd)}=$it" }
        // An empty pochette still clears the old image keys but adds no new picture.
        if (pochette != null && pochette.isNotEmpty())
            resultat += "$IMAGE=${Base64.getEncoder().encodeToString(FlacVorbis.blocImage(pochette))}"
        for ((i, clé) in id) {
            // A null list for an identifier leaves its key removed with nothing written back.
            if (clé != null) for (valeur in clé) resultat += "${i.vorbis}=$valeur"
        }
        return resultat
    }
}
