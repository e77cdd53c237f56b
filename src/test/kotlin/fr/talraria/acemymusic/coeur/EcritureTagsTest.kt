/*
 * Round-trip tests for tag writing build small FLAC, Opus and M4A files in memory. Each test reads
 * the file's tags with EcritureTags.lire, rewrites them with preparer, then reads them again and
 * checks the five values in valeurs. Around the tags, the tests check that the audio bytes or the
 * audio fingerprint are unchanged, that Ogg pages keep consecutive numbers, and that the M4A chunk
 * offset follows the moved data. They also check that malformed or altered input throws
 * ErreurTags, and which extensions surete marks as writable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream

/** Écriture des tags (job 27) : allers-retours sur de petits fichiers construits ici. */
class EcritureTagsTest {
    /**
     * Expected values: ANNEE is an Int and PISTE a string, and verifier reads them back in those
     * same types; the accented letters make any round trip that mangles UTF-8 fail.
     */
    private val valeurs = mapOf<ChampTag, Any?>(
        ChampTag.TITRE to "Jóga", ChampTag.ARTISTE to "Björk", ChampTag.ALBUM to "Homogenic",
        ChampTag.ANNEE to 1997, ChampTag.PISTE to "3/10",
    )
    /**
     * Byte i of the audio is i*7 mod 251, so any shift or truncation of the audio changes the
     * bytes that are compared.
     */
    private val audio = ByteArray(3000) { (it * 7 % 251).toByte() }
    /**
     * The cover is 4 fixed leading bytes followed by 70,000 bytes of i mod 13, 70,004 bytes in
     * all.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(70_000) { (it % 13).toByte() }

    private fun verifier(relus: ChampsTags) {
        assertEquals("Jóga", relus.titre)
        assertEquals("Björk", relus.artiste)
        assertEquals("Homogenic", relus.album)
        assertEquals(1997, relus.annee)
        assertEquals("3/10", relus.piste)
    }

    /**
     * Builds the fLaC marker, a block header (type 0, length 34) with 34 zero bytes, then a
     * comment block whose first header byte 0x84 sets the last-block flag with type 4, and then
     * the audio. The length is written only in the low byte, so the encoded comments must stay
     * under 256 bytes.
     */
    private fun flac(): ByteArray {
        // TITLE is the value to be replaced, COMMENT must survive the rewrite, and TRACKTOTAL must
        // no longer appear once PISTE is written as 3/10.
        val commentaires = CommentairesVorbis.encoder("essai", listOf("TITLE=Ancien", "COMMENT=gardé", "TRACKTOTAL=12"))
        return "fLaC".toByteArray() + byteArrayOf(0, 0, 0, 34) + ByteArray(34) +
            byteArrayOf(0x84.toByte(), 0, 0, commentaires.size.toByte()) + commentaires + audio
    }

    @Test
    fun unFlacGardeSonAudioEtSesAutresCommentaires() {
        val avant = flac()
        assertEquals("Ancien", EcritureTags.lire("flac", avant).champs.titre)
        val ecrit = EcritureTags.preparer("flac", avant, valeurs, pochette = png)
        val relu = EcritureTags.lire("flac", ecrit)
        verifier(relu.champs)
        assertArrayEquals(png, relu.pochette)
        // The audio has to be the exact tail of the rewritten file, so the metadata grew in front
        // of it without changing it.
        assertArrayEquals(audio, ecrit.copyOfRange(ecrit.size - audio.size, ecrit.size))
        val blocs = FlacVorbis.blocs(ecrit).first
        val lignes = FlacVorbis.commentaires(blocs.first { it.type == 4 }.donnees).second
        // Of the COMMENT and TRACKTOTAL lines, only the untouched COMMENT remains in the new
        // comment block.
        assertEquals(listOf("COMMENT=gardé"), lignes.filter { it.startsWith("COMMENT") || it.startsWith("TRACKTOTAL") })
        // Input without the fLaC marker throws instead of returning empty tags.
        assertThrows(ErreurTags::class.java) { EcritureTags.lire("flac", "RIFF0000".toByteArray()) }
    }

    /**
     * Sets byte 5, the Ogg header-type field, to 2 (beginning of stream), then recomputes the page
     * CRC and stores it little-endian at bytes 22 to 25. Without the new CRC, lire would reject
     * the page, as the altered-page test shows.
     */
    private fun pageDebut(p: ByteArray): ByteArray = p.also {
        it[5] = 2
        val crc = OggCommentaires.crcPage(it, 0, it.size)
        for (k in 0 until 4) it[22 + k] = (crc ushr (8 * k)).toByte()
    }

    /**
     * Builds an Ogg stream with serial 0x1234. OpusHead goes on the first page, marked by
     * pageDebut, OpusTags on the next page, two audio packets on the third and one on the fourth.
     * The third argument of paginer numbers these pages 0 to 3.
     */
    private fun opus(): ByteArray {
        val serie = 0x1234
        val tags = "OpusTags".toByteArray() + CommentairesVorbis.encoder("essai", listOf("TITLE=Ancien"))
        val out = ByteArrayOutputStream()
        out.write(pageDebut(OggCommentaires.paginer(listOf("OpusHead".toByteArray() + ByteArray(11)), serie, 0).single()))
        OggCommentaires.paginer(listOf(tags), serie, 1).forEach(out::write)
        OggCommentaires.paginer(listOf(audio.copyOf(900), audio.copyOfRange(900, 2000)), serie, 2).forEach(out::write)
        OggCommentaires.paginer(listOf(audio.copyOfRange(2000, 3000)), serie, 3).forEach(out::write)
        return out.toByteArray()
    }

    @Test
    fun unOpusEstRepagineSansToucherAuxPaquetsAudio() {
        val avant = opus()
        assertEquals("Ancien", EcritureTags.lire("opus", avant).champs.titre)
        // La pochette de 70 ko fait déborder le paquet de commentaires sur deux pages.
        val ecrit = EcritureTags.preparer("opus", avant, valeurs, pochette = png)
        val relu = EcritureTags.lire("opus", ecrit)
        verifier(relu.champs)
        assertArrayEquals(png, relu.pochette)
        val pages = OggCommentaires.pages(ecrit)
        // Page numbers must still run 0, 1, 2 and so on after the comment packet grows onto extra
        // pages, so every later audio page is renumbered.
        assertEquals(pages.indices.toList(), pages.map { it.numero })
        // Equal fingerprints before and after show that the rewrite changed only the tag pages.
        assertEquals(EcritureTags.empreinteAudio("opus", avant), EcritureTags.empreinteAudio("opus", ecrit))
    }

    @Test
    fun unePageOggAlteréeEstRefusee() {
        // Adds 1 to a byte ten from the end, inside the last page's audio payload, so that page's
        // CRC no longer matches.
        val abime = opus().also { it[it.size - 10] = (it[it.size - 10] + 1).toByte() }
        assertThrows(ErreurTags::class.java) { EcritureTags.lire("opus", abime) }
    }

    /**
     * moov(0) is built only for its size, which does not depend on the offset it holds. Adding
     * ftyp and 8 bytes for the mdat header makes the single stco entry point at the first audio
     * byte.
     */
    private fun m4a(): ByteArray {
        val ftyp = Mp4Boites.boite("ftyp", "M4A ".toByteArray() + ByteArray(4) + "isomM4A ".toByteArray())
        fun moov(position: Long) = Mp4Boites.boite("moov",
            Mp4Boites.boite("trak", Mp4Boites.boite("mdia", Mp4Boites.boite("minf", Mp4Boites.boite("stbl",
                Mp4Boites.boite("stco", ByteArray(4) + Mp4Boites.be32(1) + Mp4Boites.be32(position)))))))
        val tailleAvantMdat = ftyp.size + moov(0).size + 8
        return ftyp + moov(tailleAvantMdat.toLong()) + Mp4Boites.boite("mdat", audio)
    }

    @Test
    fun unM4aRecoitSonIlstEtSesPositionsDeBlocsSuivent() {
        val avant = m4a()
        // A file with no tags yet reads as a null title rather than an error.
        assertNull(EcritureTags.lire("m4a", avant).champs.titre)
        val ecrit = EcritureTags.preparer("m4a", avant, valeurs)
        verifier(EcritureTags.lire("m4a", ecrit).champs)
        // Finds stco by scanning for its name. The one entry's offset sits 12 bytes past the name:
        // 4 bytes of name, 4 of version and flags, and 4 for the count.
        val i = (0 until ecrit.size - 4).first { String(ecrit, it, 4, Charsets.ISO_8859_1) == "stco" }
        val position = Mp4Boites.u32(ecrit, i + 12).toInt()
        // The first 16 audio bytes at that offset show that the offset was shifted by the space
        // the new tags take.
        assertArrayEquals(audio.copyOf(16), ecrit.copyOfRange(position, position + 16))
        // A year that is not a number cannot be written to M4A and throws.
        assertThrows(ErreurTags::class.java) { EcritureTags.preparer("m4a", avant, mapOf(ChampTag.ANNEE to "l’an 850")) }
    }

    @Test
    fun lesFormatsSansEcritureSontEnLectureSeule() {
        // surete accepts a leading dot and upper case (.M4A is SURE), aac and webm are read-only,
        // and format returns null for an unknown extension.
        assertEquals(Surete.Niveau.LECTURE_SEULE, EcritureTags.surete("aac").niveau)
        assertEquals(Surete.Niveau.SURE, EcritureTags.surete(".M4A").niveau)
        assertEquals(Surete.Niveau.LECTURE_SEULE, EcritureTags.surete("webm").niveau)
        assertNull(EcritureTags.format("xyz"))
    }
}
