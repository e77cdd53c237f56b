package fr.talraria.acemymusic.coeur

/**
 * Textes commentaires **d'origine** (Vorbis, ID3v2, MP4) relus directement du fichier
 * local ; tout échec → vide.
 */
object TagsOrigine {
    /** Taille maximale lue pour un en-tête ID3v2 ou une boîte MP4 (16 MiB). */
    const val MAX_ENTETE: Int = 1 shl 24

    /** Taille maximale lue au début d'un fichier Ogg (2 MiB). */
    private const val MAX_OGG: Int = 2_097_152

    fun textes(taille: Long, lire: (pos: Long, n: Int) -> ByteArray): List<String> = try {
        val h = lire(0, 12)
        if (h.size < 12) emptyList() else when {
            type(h, 4) == "ftyp" -> mp4(taille, lire)
            h[0].toInt() == 'I'.code && h[1].toInt() == 'D'.code && h[2].toInt() == '3'.code -> {
                // MP3 : textes libres ID3v2, puis commentaires d'un FLAC qui suivrait l'en-tête.
                val fin = Id3v2.debutAudio(h).coerceAtMost(MAX_ENTETE)
                val entete = lire(0, fin)
                val id3 = Id3v2.textesLibres(entete)
                val marqFlac = lire(fin.toLong(), 4)
                if (marqFlac.size == 4 && type(marqFlac, 0) == "fLaC")
                    id3 + flac(fin.toLong(), lire) else id3
            }
            type(h, 0) == "fLaC" -> flac(0, lire)
            type(h, 0) == "OggS" -> {
                // Les pages de commentaires se lisent en un seul read au début du fichier.
                val bytes = lire(0, minOf(taille, MAX_OGG.toLong()).toInt())
                vorbis(OggCommentaires.commentaires(OggCommentaires.flux(bytes)).commentaires)
            }
            else -> emptyList() // autres formats : aucun commentaire lu
        }
    } catch (_: Throwable) {
        emptyList()
    }.map { it.trim() }.filter { it.isNotEmpty() }

    /** Clés Vorbis retenues comme texte d'origine. */
    private val CLES_VORBIS = setOf("PURL", "COMMENT", "DESCRIPTION", "URL")

    private fun vorbis(c: List<String>): List<String> = c.mapNotNull { raw ->
        val eq = raw.indexOf('=')
        // eq > 0 rejects entries with no '=' or an empty key. Keys match in any case, e.g.
        // "comment=abc" gives "abc".
        if (eq > 0 && raw.substring(0, eq).uppercase() in CLES_VORBIS) raw.substring(eq + 1) else null
    }

    /**
     * Commentaires d'un FLAC, cherchés dans les blocs de METADATA (borné à 64 blocs).
     * Les autres blocs sont sautés sans lecture de leur contenu.
     */
    private fun flac(debut: Long, lire: (pos: Long, n: Int) -> ByteArray): List<String> {
        var p = debut + 4
        repeat(64) {
            val en = lire(p, 4)
            if (en.size < 4) return emptyList()
            // The high bit marks the last metadata block, and the low 7 bits give the block type.
            val derniere = en[0].toInt() and 0x80 != 0
            val ptype = en[0].toInt() and 0x7F
            val longueur = u24(en, 1)
            // Type 4 is the Vorbis comment block.
            if (ptype == 4) return vorbis(CommentairesVorbis.decoder(lire(p + 4, longueur), 0, "FLAC").commentaires)
            if (derniere) return emptyList()
            p += 4 + longueur
        }
        return emptyList()
    }

    private fun boites(
        debut: Long,
        fin: Long,
        lire: (pos: Long, n: Int) -> ByteArray,
    ): List<Triple<String, Long, Long>> {
        val out = ArrayList<Triple<String, Long, Long>>()
        var p = debut
        while (p + 8 <= fin && out.size < 512) {
            val en = lire(p, 16)
            if (en.size < 8) break
            var taille = u32(en, 0)
            var tete = 8L
            if (taille == 1L) {
                if (en.size < 16) break
                // A 32-bit size of 1 means a 64-bit size follows the type, and the header is then
                // 16 bytes.
                taille = (u32(en, 8) shl 32) or u32(en, 12)
                tete = 16L
            } else if (taille == 0L) taille = fin - p
            // A size smaller than the header, or one going past the parent, stops the walk.
            // Otherwise p always advances by at least 8.
            if (taille < tete || p + taille > fin) break
            out.add(Triple(type(en, 4), p + tete, p + taille))
            p += taille
        }
        return out
    }

    private fun mp4(
        taille: Long,
        lire: (pos: Long, n: Int) -> ByteArray,
    ): List<String> {
        val moov = boites(0, taille, lire).find { it.first == "moov" } ?: return emptyList()
        val udta = boites(moov.second, moov.third, lire).find { it.first == "udta" } ?: return emptyList()
        val meta = boites(udta.second, udta.third, lire).find { it.first == "meta" } ?: return emptyList()
        // meta carries 4 bytes of version and flags before its children.
        val ilst = boites(meta.second + 4, meta.third, lire).find { it.first == "ilst" } ?: return emptyList()
        val out = mutableListOf<String>()
        for ((type, debut, fin) in boites(ilst.second, ilst.third, lire)) {
            // Oversized items are skipped, so the Int lengths below stay bounded.
            if (fin - debut > MAX_ENTETE) continue
            val sous = boites(debut, fin, lire)
            val garder = if (type == "----") {
                // Atome libre : seuls les noms listés dans LIBRES_MP4 sont lus.
                val nom = sous.find { it.first == "name" }?.let { (_, nomDebut, nomFin) ->
                    String(lire(nomDebut + 4, (nomFin - nomDebut - 4).toInt()), Charsets.UTF_8)
                }?.trim()?.lowercase()
                nom in LIBRES_MP4
            } else type in ATOMES_MP4
            if (!garder) continue
            for ((_, ddebut, dfin) in sous.filter { it.first == "data" })
                if (dfin - ddebut > 8) {
                    val d = lire(ddebut, (dfin - ddebut).toInt())
                    // Only data whose leading 32-bit value is 1 (UTF-8 text) is kept. The text
                    // starts after 8 bytes.
                    if (u32(d, 0) == 1L) out.add(String(d, 8, d.size - 8, Charsets.UTF_8))
                }
        }
        return out
    }

    // \u00A9cmt, desc, ldes : atomes de commentaire ou de description ;
    // les clés libres (----) retenues sont listées dans LIBRES_MP4.
    private val ATOMES_MP4 = setOf("\u00A9cmt", "desc", "ldes")
    private val LIBRES_MP4 = setOf("purl", "comment", "description", "url")

    private fun type(b: ByteArray, o: Int): String = String(b, o, 4, Charsets.ISO_8859_1)
    private fun u8(b: ByteArray, o: Int): Int = b[o].toInt() and 0xFF
    private fun u24(b: ByteArray, o: Int): Int = (u8(b, o) shl 16) or (u8(b, o + 1) shl 8) or u8(b, o + 2)
    private fun u32(b: ByteArray, o: Int): Long =
        (u8(b, o).toLong() shl 24) or (u8(b, o + 1).toLong() shl 16) or
            (u8(b, o + 2).toLong() shl 8) or u8(b, o + 3).toLong()
}
