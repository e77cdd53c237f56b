/*
 * Measures the playing time of an Ogg Opus or Vorbis stream from its first bytes and its tail, and
 * can cut a file down to its header pages plus its last seconds of audio. flux reads the first
 * page for the stream serial, sample rate and pre-skip. queue resynchronises on the first valid
 * page of a tail buffer and walks the following pages of that serial, keeping the last granule
 * position. mesurer turns that granule into milliseconds, while fin runs the same two steps on a
 * whole file and then copies and rewrites the chosen pages.
 */
package fr.talraria.acemymusic.coeur.duree

import fr.talraria.acemymusic.coeur.OggCommentaires
import java.io.ByteArrayOutputStream
import java.io.IOException

object OggDurees {
    const val FIN = 65_536

    class Queue(val granule: Long?, val coupee: Boolean, val pages: List<IntRange>)
    class Flux(val serie: Long, val frequence: Long, val preskip: Long)

    /**
     * The duration is (last granule − pre-skip) × 1000 / rate, clamped at zero before dividing: an
     * Opus tail ending at granule 480_312 with pre-skip 312 gives 480_000 × 1000 / 48_000 = 10_000
     * ms. A reason is set only when no measure was possible.
     */
    fun mesurer(debut: ByteArray, fin: ByteArray, annonceMs: Long): MesureDuree {
        val flux = flux(debut)
            ?: return MesureDuree(annonceMs, null, raison = "Ogg sans Vorbis ni Opus lisible")
        val queue = queue(fin, flux.serie)
        val granule = queue.granule
        return if (granule == null) {
            MesureDuree(annonceMs, null, null, queue.coupee, raison = "aucune page audio lisible à la fin")
        } else {
            val mesuree = (granule - flux.preskip).coerceAtLeast(0) * 1_000 / flux.frequence
            MesureDuree(annonceMs, mesuree, null, queue.coupee)
        }
    }

    fun flux(debut: ByteArray): Flux? {
        if (page(debut, 0) < 0) return null
        // Packet data starts after the 27-byte header and the lacing table, whose length is the
        // byte at offset 26; the serial number is the little-endian u32 at offset 14.
        val donnee = 27 + debut.uintAt(26)
        val serie = debut.u32At(14)
        return when {
            // Opus granules count 48 kHz samples, and the pre-skip is the little-endian u16 at
            // bytes 10–11 of OpusHead.
            debut.texteAt(donnee, "OpusHead") && donnee + 12 <= debut.size ->
                Flux(serie, 48_000L, (debut.uintAt(donnee + 10) or (debut.uintAt(donnee + 11) shl 8)).toLong())
            // In the Vorbis identification packet the rate follows the type byte, six letters,
            // 4-byte version and channel byte, so it sits at +12; a rate of zero yields null, so
            // mesurer never divides by zero.
            debut.texteAt(donnee, "\u0001vorbis") && donnee + 16 <= debut.size ->
                debut.u32At(donnee + 12).takeIf { it > 0 }?.let { Flux(serie, it, 0) }
            else -> null
        }
    }

    fun queue(fin: ByteArray, serie: Long): Queue {
        // The tail may start mid-page, so the scan begins at the first offset where a whole page
        // with a matching CRC parses; if none does, a non-empty buffer is reported as cut.
        val debut = (fin.indices).firstOrNull { page(fin, it) > 0 } ?: return Queue(null, fin.isNotEmpty(), emptyList())
        var position = debut
        var granule: Long? = null
        var coupee = false
        val pages = mutableListOf<IntRange>()
        while (position < fin.size) {
            val finPage = page(fin, position)
            // A bad or truncated page ends the walk and marks the tail as cut; later pages are not
            // read.
            if (finPage < 0) { coupee = true; break }
            if (fin.u32At(position + 14) == serie) {
                val valeur = fin.u64At(position + 6)
                // A granule of all 0xFF bytes reads as −1 and is skipped, so the last page of this
                // serial with a non-negative granule wins.
                if (valeur >= 0) granule = valeur
                pages += position until finPage
            }
            position = finPage
        }
        return Queue(granule, coupee, pages)
    }

    @Throws(IOException::class)
    fun fin(o: ByteArray, ms: Long = 10_000): ByteArray? {
        val flux = flux(o) ?: return null
        val entetes = mutableListOf<IntRange>()
        var position = 0
        while (position < o.size) {
            val fin = page(o, position)
            // Header pages are the leading pages with granule 0; the first page with another
            // granule or that fails to parse ends them.
            if (fin < 0 || o.u64At(position + 6) != 0L) break
            entetes += position until fin
            position = fin
        }
        // Only the last 512 KiB are scanned, never reaching back into the headers.
        val fenetre = o.copyOfRange(maxOf(position, o.size - 512 * 1024), o.size)
        val queue = queue(fenetre, flux.serie)
        val granuleFin = queue.granule ?: return null
        // With Opus and the default 10_000 ms, the anchor lies 480_000 samples before the final
        // granule.
        val ancre = granuleFin - flux.frequence * ms / 1_000
        val decalage = o.size - fenetre.size
        val gardees = queue.pages
            .map { (it.first + decalage)..(it.last + decalage) }
            .dropWhile { o.u64At(it.first + 6) < ancre }
            // une page qui continue un paquet commencé plus tôt ne peut pas ouvrir la sortie
            .dropWhile { o.uintAt(it.first + 5) and 1 != 0 }
        if (entetes.isEmpty() || gardees.isEmpty()) return null
        val offsets = queue.pages.map { it.first + decalage }
        // avant is the granule of the page just before the first kept one, less the pre-skip: with
        // a previous granule 1_000_312 and pre-skip 312, a page at 1_480_312 becomes 480_312,
        // which mesurer reads as 10_000 ms.
        val avant = offsets.indexOf(gardees.first().first).let { valeur ->
            ((if (valeur > 0) o.u64At(offsets[valeur - 1] + 6) else 0L) - flux.preskip).coerceAtLeast(0)
        }
        val sortie = ByteArrayOutputStream()
        for ((sequence, page) in (entetes + gardees).withIndex()) {
            val copie = o.copyOfRange(page.first, page.last + 1)
            // Pages are renumbered 0, 1, 2… in the sequence field at bytes 18–21.
            for (index in 0 until 4) copie[18 + index] = (sequence ushr (index * 8)).toByte()
            // Header pages and pages with granule −1 keep their granule.
            if (sequence >= entetes.size && copie.u64At(6) >= 0) {
                val granule = copie.u64At(6) - avant
                for (index in 0 until 8) copie[6 + index] = (granule ushr (index * 8)).toByte()
            }
            // The CRC field is zeroed before the checksum is taken over the page, then the result
            // is written back little-endian.
            for (index in 0 until 4) copie[22 + index] = 0
            val crc = OggCommentaires.crcPage(copie, 0, copie.size)
            for (index in 0 until 4) copie[22 + index] = (crc ushr (index * 8)).toByte()
            sortie.write(copie)
        }
        return sortie.toByteArray()
    }

    /**
     * Returns the exclusive end offset of a page starting at position, −1 when there is no capture
     * pattern or the CRC differs, and −2 when the page runs past the buffer.
     */
    private fun page(bytes: ByteArray, position: Int): Int {
        if (!capture(bytes, position)) return -1
        val segments = bytes.uintAt(position + 26)
        val donnee = position + 27
        if (donnee + segments > bytes.size) return -2
        val contenu = (0 until segments).sumOf { bytes.uintAt(donnee + it) }
        val fin = donnee + segments + contenu
        if (fin > bytes.size) return -2
        val crc = OggCommentaires.crcPage(bytes, position, fin)
        return if (bytes.u32At(position + 22).toInt() == crc) fin else -1
    }

    private fun capture(bytes: ByteArray, position: Int): Boolean =
        position + 27 <= bytes.size && bytes[position] == 'O'.code.toByte() &&
            bytes[position + 1] == 'g'.code.toByte() &&
            bytes[position + 2] == 'g'.code.toByte() &&
            bytes[position + 3] == 'S'.code.toByte() &&
            bytes[position + 4] == 0.toByte()

    private fun ByteArray.texteAt(position: Int, texte: String) =
        position + texte.length <= size && texte.indices.all { this[position + it] == texte[it].code.toByte() }

    private fun ByteArray.uintAt(position: Int) = this[position].toInt() and 0xFF
    private fun ByteArray.u32At(position: Int) = (0 until 4).sumOf { uintAt(position + it).toLong() shl (it * 8) }
    /**
     * Bytes are read little-endian; only the top byte can set the sign, so a value of 2^63 or more
     * comes out negative.
     */
    private fun ByteArray.u64At(position: Int) = (0 until 8).sumOf { this[position + it].toLong() and 0xFF shl (it * 8) }
}
