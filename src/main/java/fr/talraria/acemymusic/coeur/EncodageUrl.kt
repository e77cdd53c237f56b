/*
 * Percent-encodes text as UTF-8 bytes. Letters, digits and - . _ ~ are kept as they are, and every
 * other byte is written as %XX in uppercase hex; the form variant writes a space as '+', the
 * segment variant as %20. decoder turns %XX pairs back into bytes, copies other characters as
 * their UTF-8 bytes, and reads the whole buffer as UTF-8, so split multibyte sequences rejoin.
 */
package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream

object EncodageUrl {

    fun formulaire(s: String): String = encoder(s, plus = true)

    fun segment(s: String): String = encoder(s, plus = false)

    private fun encoder(s: String, plus: Boolean): String = buildString {
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so é becomes %C3%A9 instead of a negative
            // index.
            val c = b.toInt() and 0xFF
            when {
                c.sur() -> append(c.toChar())
                plus && c == 0x20 -> append('+')
                else -> {
                    append('%')
                    append("0123456789ABCDEF"[c shr 4])
                    append("0123456789ABCDEF"[c and 0x0F])
                }
            }
        }
    }

    fun decoder(s: String): String {
        val octets = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            if (s[i] == '%' && i + 2 < s.length
                && s[i + 1].esHex() && s[i + 2].esHex()
            ) {
                octets.write(s.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                val cpc = s.codePointAt(i)
                octets.write(String(Character.toChars(cpc)).toByteArray(Charsets.UTF_8))
                i += Character.charCount(cpc)
            }
        }
        return String(octets.toByteArray(), Charsets.UTF_8)
    }

    private fun Int.sur() = this in 0x61..0x7A || this in 0x41..0x5A ||
            this in 0x30..0x39 || this == 0x5F || this == 0x2E ||
            this == 0x2D || this == 0x7E

    private fun Char.esHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
