package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

// Primitives d'E/S et d'empreinte sur flux entrants.
object FluxAudio {

    /** Taille de tampon de lecture — un seul réglage pour tout le chemin audio. */
    const val TAMPON = 131072

    /** Plafond de la tête d'étiquette (24 Mo). */
    const val TETE_MAX = 24 * 1024 * 1024

    fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

    /**
     * digest() resets md. Each byte becomes two lowercase hex digits, 64 characters for SHA-256.
     */
    fun hex(md: MessageDigest): String = md.digest().joinToString("") { "%02x".format(it) }

    /** Exactement [n] octets si le flux en a (moins seulement en fin de flux), lus en boucle. */
    fun lireN(e: InputStream, n: Int): ByteArray {
        val tampon = ByteArray(n)
        var total = 0
        while (total < n) {
            val lus = e.read(tampon, total, n - total)
            if (lus < 0) break
            total += lus
        }
        // A shorter array is returned only when the stream ended first.
        return if (total == n) tampon else tampon.copyOf(total)
    }

    /** Saute [n] octets même si le flux compte sur des lectures successives (InputStream.skip
     * n'est pas contractuellement total). */
    fun sauter(e: InputStream, n: Long) {
        var restant = n
        while (restant > 0) {
            // skip may return 0 without reaching the end. Reading one byte tells end of stream
            // from a stall.
            val fait = e.skip(restant)
            if (fait > 0) restant -= fait
            else if (e.read() < 0) return            // fin du flux
            else restant--
        }
    }

    /** Copie du flux vers [s] (s'il y en a un) en alimentant [md] (s'il y en a un),
     * tampon partagé. Une seule lecture pour les deux usages. */
    fun copier(e: InputStream, s: OutputStream?, md: MessageDigest? = null): Long {
        val tampon = ByteArray(TAMPON)
        var total = 0L
        while (true) {
            val lus = e.read(tampon)
            if (lus < 0) break
            s?.write(tampon, 0, lus)
            md?.update(tampon, 0, lus)
            total += lus
        }
        return total
    }

    /** Empreinte seule, le flux est épuisé au passage. */
    fun empreinte(e: InputStream): String {
        val md = sha256(); copier(e, null, md); return hex(md)
    }

    /**
     * Alimente [md] avec [debut] puis le reste du flux, en écartant une étiquette ID3v1
     * finale (128 octets commençant par « TAG »). Les 128 derniers octets lus sont retenus
     * jusqu'à la fin du flux pour pouvoir en juger.
     */
    fun empreinteSansId3v1(e: InputStream, md: MessageDigest, debut: ByteArray = ByteArray(0)) {
        // The extra 128 bytes let the last 128 bytes stay held back after every read. debut must
        // not exceed TAMPON + 128 bytes.
        val tampon = ByteArray(TAMPON + 128)
        debut.copyInto(tampon)
        var n = debut.size
        while (true) {
            val lus = e.read(tampon, n, tampon.size - n)
            if (lus < 0) break
            n += lus
            if (n > 128) {
                n -= 128
                md.update(tampon, 0, n)
                System.arraycopy(tampon, n, tampon, 0, 128)
                n = 128
            }
        }
        // The tail is excluded only when exactly 128 bytes remain and start with "TAG". A stream
        // under 128 bytes is hashed whole. Example: 10,000 bytes ending in ID3v1 hash the first
        // 9,872.
        if (n != 128 || tampon[0] != 'T'.code.toByte() || tampon[1] != 'A'.code.toByte()
            || tampon[2] != 'G'.code.toByte()) {
            md.update(tampon, 0, n)
        }
    }

    class TeteMp3(val tags: ByteArray, val suite: ByteArray) {}

    /**
     * Sépare l'étiquette ID3v2 de tête (si présente) du reste du flux : [TeteMp3.tags] reçoit
     * l'étiquette entière, [TeteMp3.suite] les octets déjà lus qui appartiennent à l'audio.
     * Une taille ID3v2 invalide ou trop grande lève ErreurTags.
     */
    fun teteMp3(e: InputStream): TeteMp3 {
        val debut = lireN(e, 10)
        if (debut.size >= 10 && debut[0] == 'I'.code.toByte() && debut[1] == 'D'.code.toByte()
            && debut[2] == '3'.code.toByte()) {
            // The value is treated as the full tag size including the 10-byte header, with 0
            // meaning invalid.
            val taille = Id3v2.debutAudio(debut)
            if (taille == 0) {
                Id3v2.analyser(debut)
                throw ErreurTags("étiquette ID3 illisible : taille invalide")
            }
            if (taille > TETE_MAX) throw ErreurTags("étiquette ID3 de plus de 24 Mo : " +
                "à corriger sur le poste")
            // Every byte read so far belongs to the tag, so suite is empty.
            return TeteMp3(debut + lireN(e, taille - 10), ByteArray(0))
        }
        // Streams shorter than 10 bytes also land here.
        return TeteMp3(ByteArray(0), debut)  // pas d'ID3v2 : les octets lus repartent dans suite
    }

    /**
     * Tête FLAC = en-tête « fLaC » + blocs de métadonnées jusqu'au dernier. Un en-tête absent
     * ou des métadonnées tronquées lèvent ErreurTags.
     */
    fun teteFlac(e: InputStream): ByteArray {
        val buf = ByteArrayOutputStream()
        val magie = lireN(e, 4)
        if (magie.size < 4 || String(magie, Charsets.ISO_8859_1) != "fLaC")
            throw ErreurTags("FLAC illisible : en-tête « fLaC » absent")
        buf.write(magie)
        while (true) {
            val en = lireN(e, 4)
            if (en.size < 4) throw ErreurTags("FLAC illisible : métadonnées tronquées")
            // Infix calls are evaluated left to right, so each byte is masked before it is
            // shifted.
            val taille = (en[1].toInt() and 0xFF shl 16) or (en[2].toInt() and 0xFF shl 8) or
                (en[3].toInt() and 0xFF)
            // Plafond sur le cumul des métadonnées, pas sur un seul bloc.
            if (buf.size() + 4L + taille > TETE_MAX)
                throw ErreurTags("métadonnées FLAC de plus de 24 Mo : à corriger sur le poste")
            val corps = lireN(e, taille)
            if (corps.size < taille)
                throw ErreurTags("FLAC illisible : bloc trop long")
            buf.write(en); buf.write(corps)
            // On return the stream sits on the first audio byte.
            if (en[0].toInt() and 128 != 0) return buf.toByteArray()
        }
    }
}
