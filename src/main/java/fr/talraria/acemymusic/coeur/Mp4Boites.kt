/*
 * Reads and builds ISO BMFF boxes: each box is a 4-byte big-endian size, then a 4-character type,
 * with size 1 meaning a 64-bit size follows and size 0 meaning the box runs to the end of its
 * region. Three ways of reading share that rule. `filles` walks a byte array already in memory.
 * `entete`, then `contenu` or `copierN`, read a stream in order. `fillesAleatoire` walks boxes
 * through an offset-and-length reader callback. `boite`, `libre` and the `be` helpers produce
 * boxes for writing, and malformed input raises ErreurTags everywhere except in `fillesAleatoire`,
 * which stops and returns what it found.
 */
package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Lecture commune du format de boîtes ISO BMFF utilisé par M4A/MP4.
 */
object Mp4Boites {

    /**
     * Cap of 24 MiB (25,165,824 bytes) on any single box body that `contenu` loads into memory.
     */
    private const val LIMITE_ATOME = 24 * 1024 * 1024

    private fun u8(o: ByteArray, i: Int): Int = o[i].toInt() and 0xff

    /**
     * Unsigned big-endian read into a Long, so bytes 00 00 01 00 give 256 and FF FF FF FF stays
     * positive; the caller must ensure i+3 is in range.
     */
    fun u32(o: ByteArray, i: Int): Long =
        u8(o, i).toLong() shl 24 or (u8(o, i + 1).toLong() shl 16) or
            (u8(o, i + 2).toLong() shl 8) or u8(o, i + 3).toLong()

    /**
     * Only the low 32 bits of n are kept; higher bits are silently dropped.
     */
    fun be32(n: Long): ByteArray =
        byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())

    fun be64(n: Long): ByteArray = be32(n ushr 32) + be32(n and 0xFFFFFFFFL)

    /**
     * ISO-8859-1 maps each byte to exactly one char, so any four bytes yield a 4-character type.
     */
    fun type(o: ByteArray, i: Int): String = String(o, i, 4, Charsets.ISO_8859_1)

    fun boite(type: String, contenu: ByteArray): ByteArray {
        val taille = 8L + contenu.size
        // The size counts the 8-byte header, and no 64-bit form is written here, so a body above 4
        // GiB minus 8 bytes is refused.
        if (taille > 0xFFFFFFFFL) throw ErreurTags("MP4 : atome $type trop grand")
        return be32(taille) + type.toByteArray(Charsets.ISO_8859_1) + contenu
    }

    fun libre(n: Long): ByteArray {
        // n is the total size including the header, so 8 gives an empty free box and 20 gives 12
        // zero bytes.
        if (n !in 8..0xFFFFFFFFL) throw ErreurTags("MP4 : remplissage de $n octets impossible")
        return be32(n) + "free".toByteArray(Charsets.ISO_8859_1) + ByteArray((n - 8).toInt())
    }

    fun estLibre(type: String): Boolean = type == "free" || type == "skip"

    /**
     * debut is the header start, contenu is the first body byte (8 or 16 bytes later), and fin is
     * the exclusive end.
     */
    class Boite(val type: String, val debut: Int, val contenu: Int, val fin: Int) {
        fun octets(o: ByteArray): ByteArray = o.copyOfRange(debut, fin)
        fun donnees(o: ByteArray): ByteArray = o.copyOfRange(contenu, fin)
    }

    /** Liste directe des atomes compris dans [debut, fin). */
    fun filles(o: ByteArray, debut: Int, fin: Int): List<Boite> {
        val res = mutableListOf<Boite>()
        var i = debut
        while (i < fin) {
            if (i + 8 > fin) throw ErreurTags("MP4 illisible : atome tronqué")
            var taille = u32(o, i)
            val type = type(o, i + 4)
            var entete = 8
            if (taille == 1L) {
                if (i + 16 > fin) throw ErreurTags("MP4 illisible : atome $type tronqué")
                // The 64-bit size sits right after the type, high word first.
                taille = (u32(o, i + 8) shl 32) or u32(o, i + 12)
                entete = 16
            } else if (taille == 0L) {
                // Atome étendu jusqu'à la fin de la zone.
                taille = (fin - i).toLong()
            }
            // A size smaller than its own header or running past the region is rejected; since it
            // is at least 8, every turn advances i and the loop ends.
            if (taille < entete || taille > (fin - i)) {
                // Only printable ASCII of the type is kept in the message.
                throw ErreurTags("MP4 illisible : atome « ${type.filter { it >= ' ' && it.code < 127 }} » mal formé")
            }
            // toInt cannot overflow because taille was just checked to fit within fin - i.
            val atomeFin = i + taille.toInt()
            res += Boite(type, i, i + entete, atomeFin)
            i = atomeFin
        }
        return res
    }

    /** En-tête « full box » de meta : 4 octets de version et drapeaux. */
    fun debutMeta(o: ByteArray, contenu: Int, fin: Int): Int {
        // Some writers omit the version and flags of meta; if "hdlr" sits in the type slot at
        // contenu+4, children start at contenu, otherwise 4 bytes are skipped.
        return if (contenu + 8 <= fin && type(o, contenu + 4) == "hdlr") contenu else contenu + 4
    }

    class Entete(val type: String, val taille: Long, val octets: ByteArray) {
        /**
         * octets holds the 8 or 16 header bytes actually read, so the body length is taille minus
         * that; -1 marks an unknown length.
         */
        val contenu: Long get() = if (taille < 0) -1 else taille - octets.size
    }

    fun entete(e: InputStream): Entete? {
        val b = FluxAudio.lireN(e, 8)
        // An empty read means the stream ended cleanly between boxes.
        if (b.isEmpty()) return null
        if (b.size < 8) throw ErreurTags("MP4 illisible : atome tronqué")
        val type = type(b, 4)
        val taille = u32(b, 0)
        if (taille == 0L) return Entete(type, -1, b)
        if (taille == 1L) {
            val ext = FluxAudio.lireN(e, 8)
            if (ext.size < 8) throw ErreurTags("MP4 illisible : atome $type tronqué")
            val t = (u32(ext, 0) shl 32) or u32(ext, 4)
            // A 64-bit size below 16 cannot cover its own header.
            if (t < 16) throw ErreurTags("MP4 illisible : atome $type mal formé")
            return Entete(type, t, b + ext)
        }
        if (taille < 8) throw ErreurTags("MP4 illisible : atome $type mal formé")
        return Entete(type, taille, b)
    }

    fun contenu(e: InputStream, h: Entete): ByteArray {
        // With an unknown length the body is the rest of the stream, accumulated until the 24 MiB
        // limit is crossed.
        if (h.contenu < 0) {
            val out = ByteArrayOutputStream()
            val tampon = ByteArray(128 * 1024)
            while (true) {
                val lu = e.read(tampon)
                if (lu < 0) return out.toByteArray()
                out.write(tampon, 0, lu)
                if (out.size() > LIMITE_ATOME) throw ErreurTags("MP4 : atome ${h.type} de plus de 24 Mo")
            }
        }
        if (h.contenu > LIMITE_ATOME) throw ErreurTags("MP4 : atome ${h.type} de plus de 24 Mo")
        // toInt is safe because the limit check above bounds the length.
        val res = FluxAudio.lireN(e, h.contenu.toInt())
        if (res.size.toLong() != h.contenu) throw ErreurTags("MP4 illisible : atome ${h.type} tronqué")
        return res
    }

    /** Copie [n] octets du flux vers [s] et vers l'empreinte éventuelle. */
    fun copierN(e: InputStream, s: OutputStream?, n: Long, md: MessageDigest? = null) {
        // A negative length means copy to the end of the stream.
        if (n < 0) {
            FluxAudio.copier(e, s, md)
            return
        }
        val tampon = ByteArray(128 * 1024)
        var restant = n
        while (restant > 0) {
            // Each read is capped at what remains, so no bytes of the next box are consumed.
            val lu = e.read(tampon, 0, minOf(restant, tampon.size.toLong()).toInt())
            if (lu < 0) throw ErreurTags("MP4 illisible : fichier tronqué")
            s?.write(tampon, 0, lu)
            md?.update(tampon, 0, lu)
            restant -= lu
        }
    }

    /**
     * contenu and fin are absolute offsets in the source, like those of Boite.
     */
    class BoiteLue(val type: String, val contenu: Long, val fin: Long)

    /** Liste les atomes d'une hiérarchie lue à la demande, sans charger le média. */
    fun fillesAleatoire(
        debut: Long,
        fin: Long,
        lire: (Long, Int) -> ByteArray,
    ): List<BoiteLue> {
        val res = mutableListOf<BoiteLue>()
        var i = debut
        /**
         * Stops after 512 boxes, and on any inconsistency breaks instead of throwing, returning
         * the boxes listed so far.
         */
        while (i + 8 <= fin && res.size < 512) {
            // 16 bytes are requested so an extended header needs only one call; the reader may
            // return fewer.
            val h = lire(i, 16)
            if (h.size < 8) break
            var taille = u32(h, 0)
            var entete = 8L
            if (taille == 1L) {
                if (h.size < 16) break
                taille = (u32(h, 8) shl 32) or u32(h, 12)
                entete = 16
            } else if (taille == 0L) {
                taille = fin - i
            }
            if (taille < entete) break
            val atomeFin = i + taille
            if (atomeFin > fin) break
            res += BoiteLue(type(h, 4), i + entete, atomeFin)
            i = atomeFin
        }
        return res
    }
}
