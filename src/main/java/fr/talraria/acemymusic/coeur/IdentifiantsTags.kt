/*
 * Reads the first 12 bytes to recognise MP4, ID3v2 (possibly followed by FLAC), FLAC or Ogg, and
 * hands off to the matching reader. All access goes through the positional `lire` callback. Ogg
 * parsing needs a sequential stream, so `Flux` wraps that callback and tracks its own offset. Any
 * exception, or an unknown header, ends in `VIDE`.
 */
package fr.talraria.acemymusic.coeur

import java.io.InputStream

/**
 * Lit les tags et identifiants MusicBrainz des conteneurs MP4, ID3v2, FLAC et Ogg.
 */
object IdentifiantsTags {
    fun lire(taille: Long, lire: (Long, Int) -> ByteArray): Identifiants = lireTout(taille, lire).identifiants

    /** Lit tous les tags pour fournir les métadonnées de base et les identifiants; [VIDE] en cas d'échec. */
    fun lireTout(taille: Long, lire: (Long, Int) -> ByteArray): LectureTags = runCatching {
        fun type(bloc: ByteArray, decalage: Int) = String(bloc, decalage, 4, Charsets.ISO_8859_1)
        val tete = lire(0, 12)
        if (tete.size < 12) return VIDE
        // In MP4 the first box size takes bytes 0–3, so "ftyp" sits at offset 4.
        if (type(tete, 4) == "ftyp") return Mp4Identifiants.lireTout(taille, lire)
        if (type(tete, 0).startsWith("ID3")) {
            // The ID3 read is capped at 16 × 1024 × 1024 = 16,777,216 bytes.
            val fin = Id3v2.debutAudio(tete).coerceAtMost(16 * 1024 * 1024)
            val tags = runCatching { Id3v2.lire(lire(0, fin), false) }.getOrNull() ?: VIDE
            val suite = lire(fin.toLong(), 4)
            // A FLAC file may start with an ID3 tag. If that tag holds no identifiers and "fLaC"
            // follows it, the FLAC comments are read instead.
            return if (tags.identifiants.vide && suite.size == 4 && type(suite, 0) == "fLaC")
                flac(fin.toLong(), lire) else tags
        }
        if (type(tete, 0) == "fLaC") return flac(0L, lire)
        if (type(tete, 0) == "OggS") return vorbis(
            OggCommentaires.commentaires(OggCommentaires.entetes(OggCommentaires.LecteurPages(Flux(taille, lire)))).commentaires,
            "Ogg"
        )
        VIDE
    }.getOrDefault(VIDE)

    private fun vorbis(commentaires: List<String>, version: String) = LectureTags(
        CommentairesVorbis.champs(commentaires),
        null,
        version,
        CommentairesVorbis.identifiants(commentaires),
    )

    /** Parcourt les blocs de métadonnées FLAC jusqu'au bloc VORBIS_COMMENT. */
    @Throws(ErreurTags::class)
    private fun flac(debut: Long, lire: (Long, Int) -> ByteArray): LectureTags {
        // Skips the 4-byte "fLaC" marker.
        var position = debut + 4
        // Scans at most 64 metadata blocks.
        repeat(64) {
            val taille = lire(position, 4)
            if (taille.size < 4) return VIDE
            // The block length is 24-bit big-endian in bytes 1–3. For example, 00 01 00 gives 256.
            val longueur = (taille[1].toInt() and 0xff shl 16) or
                (taille[2].toInt() and 0xff shl 8) or (taille[3].toInt() and 0xff)
            // The low 7 bits give the block type, and 4 is VORBIS_COMMENT in the FLAC format.
            if (taille[0].toInt() and 0x7f == 4) return vorbis(
                CommentairesVorbis.decoder(lire(position + 4, longueur), 0, "FLAC").commentaires,
                "FLAC"
            )
            // The high bit marks the last metadata block, so there is no comment block to find.
            if (taille[0].toInt() and 0x80 != 0) return VIDE
            position += 4 + longueur
        }
        return VIDE
    }

    private val VIDE = LectureTags(ChampsTags(), null, "aucune")

    /** Flux séquentiel au-dessus de la lecture par position. */
    private class Flux(private val taille: Long, private val lire: (Long, Int) -> ByteArray) : InputStream() {
        private var position = 0L
        // Masking to 0–255 keeps -1 reserved for end of stream.
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 1) -1 else it[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (position >= taille) return -1
            // The request is clamped to the bytes remaining before `taille`.
            val data = lire(position, minOf(len.toLong(), taille - position).toInt())
            if (data.isEmpty()) return -1
            data.copyInto(b, off)
            position += data.size
            return data.size
        }
    }
}
