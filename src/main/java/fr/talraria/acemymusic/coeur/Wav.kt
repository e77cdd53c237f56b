package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

/** Encodage WAV (PCM 16 bits, mono). */
object Wav {

    /** PCM mono 16 bits little-endian précédé d'un en-tête RIFF/WAVE de 44 octets. */
    fun encoder(mono: ShortArray, frequence: Int): ByteArray {
        val dataSize = mono.size * 2
        val out = ByteArrayOutputStream(44 + dataSize)
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        // write(Int) keeps only the low 8 bits, so each shift emits the next byte in little-endian
        // order and negative samples need no masking.
        fun le32(v: Int) { out.write(v); out.write(v shr 8); out.write(v shr 16); out.write(v shr 24) }
        fun le16(v: Int) { out.write(v); out.write(v shr 8) }

        // The RIFF size counts everything after its own 8 bytes. 1000 samples give 2000 data
        // bytes, 2036 here and 2044 in total.
        ascii("RIFF"); le32(36 + dataSize); ascii("WAVE")
        ascii("fmt "); le32(16)                    // taille du chunk fmt
        le16(1)                                    // format PCM
        le16(1)                                    // canaux : mono
        le32(frequence)                            // fréquence d'échantillonnage
        le32(frequence * 2)                        // débit : fréquence × 2 octets (blocs mono 16 bits)
        le16(2)                                    // bloc : 2 octets
        le16(16)                                   // bits par échantillon
        ascii("data"); le32(dataSize)
        for (s in mono) le16(s.toInt())            // little-endian échantillon par échantillon
        return out.toByteArray()
    }
}
