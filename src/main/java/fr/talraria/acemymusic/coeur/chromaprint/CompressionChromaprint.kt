/*
 * Turns an array of 32-bit fingerprint integers into a URL-safe string and back. compresser XORs
 * each integer with the one before it. It then writes the gaps between set bits as 3-bit codes,
 * where 0 ends an integer and 7 means an extra 5-bit value sits in a second stream. Both streams
 * are packed low bit first behind a 4-byte header (algorithm, 24-bit count) and then
 * Base64-encoded. decompresser undoes each step in reverse and returns null on foreign characters,
 * a short header or truncated streams.
 */
package fr.talraria.acemymusic.coeur.chromaprint

import java.io.ByteArrayOutputStream

/**
 * Compression de l'empreinte :
 * différentiation entière (xor avec l'entier précédent) → codage à
 * longueur variable (chaque bit à `1` du delta produit l'écart avec le
 * bit à `1` précédent ; une valeur plafonnée à 7 déclenche une
 * extension de 5 bits) → empaquetage par blocs de 3 bits →
 * Base64URL (`-` et `_`, sans `=`).
 *
 * La décompression fait l'opération inverse.
 */
object CompressionChromaprint {

    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * A gap of 7 or more is stored as 7 in the 3-bit stream, with gap − 7 in the 5-bit stream; the
     * largest gap, 32, leaves 25, which fits.
     */
    private const val NORMAL_MAX = 7

    /** Base64URL sans `=`. */
    fun base64(o: ByteArray): String {
        // Each 3 bytes give 4 characters, plus 2 or 3 for a remainder. For example, 4 bytes
        // reserve (16+2)/3 = 6 characters, which is exactly what is produced.
        val sb = StringBuilder((o.size * 4 + 2) / 3)
        var i = 0
        while (i + 3 <= o.size) {
            val v = ((o[i].toInt() and 0xFF) shl 16) or ((o[i + 1].toInt() and 0xFF) shl 8) or (o[i + 2].toInt() and 0xFF)
            sb.append(ALPHABET[(v shr 18) and 63]).append(ALPHABET[(v shr 12) and 63])
                .append(ALPHABET[(v shr 6) and 63]).append(ALPHABET[v and 63])
            i += 3
        }
        // A trailing single byte gives 2 characters and two bytes give 3; no padding is added.
        when (o.size - i) {
            1 -> {
                val v = (o[i].toInt() and 0xFF) shl 16
                sb.append(ALPHABET[(v shr 18) and 63]).append(ALPHABET[(v shr 12) and 63])
            }
            2 -> {
                val v = ((o[i].toInt() and 0xFF) shl 16) or ((o[i + 1].toInt() and 0xFF) shl 8)
                sb.append(ALPHABET[(v shr 18) and 63]).append(ALPHABET[(v shr 12) and 63])
                    .append(ALPHABET[(v shr 6) and 63])
            }
        }
        return sb.toString()
    }

    /**
     * Six bits are added per character and a byte is emitted whenever 8 are available, so the 2 or
     * 4 leftover bits of an unpadded tail are dropped; `=` counts as a foreign character.
     */
    private fun debase64(texte: String): ByteArray? {
        val out = ByteArrayOutputStream(texte.length * 3 / 4)
        var bits = 0
        var accu = 0
        for (c in texte) {
            val v = ALPHABET.indexOf(c)
            if (v < 0) return null
            accu = (accu shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((accu shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    /** Compresse le tableau d'entiers en chaîne Base64URL. */
    fun compresser(brute: IntArray, algorithme: Int = 1): String {
        val deltas = ArrayList<Int>(brute.size * 4)
        val supplementaires = ArrayList<Int>()
        for (i in brute.indices) {
            // The first integer is kept as is; the others keep only the bits that changed since
            // the previous one.
            val x = if (i == 0) brute[0] else brute[i] xor brute[i - 1]
            var dernierBit = 0
            var bit = 1
            var reste = x
            // For example, x = 9 (binary 1001) sets bits 1 and 4, giving gaps 1 and 3, then the
            // terminating 0. Using ushr makes negative values end after 32 shifts.
            while (reste != 0) {
                if (reste and 1 != 0) {
                    val difference = bit - dernierBit
                    if (difference >= NORMAL_MAX) {
                        deltas.add(NORMAL_MAX)
                        supplementaires.add(difference - NORMAL_MAX)
                    } else {
                        deltas.add(difference)
                    }
                    dernierBit = bit
                }
                reste = reste ushr 1
                bit++
            }
            // Every integer ends with a 0 code, so an unchanged integer (x = 0) costs a single
            // code.
            deltas.add(0)
        }
        val paquetDeltas = empaqueter(deltas, 3)
        val paquetExtra = empaqueter(supplementaires, 5)

        val flux = ByteArrayOutputStream()
        flux.write(algorithme and 0xFF)
        flux.write((brute.size shr 16) and 0xFF)
        flux.write((brute.size shr 8) and 0xFF)
        flux.write(brute.size and 0xFF)
        flux.write(paquetDeltas)
        flux.write(paquetExtra)
        return base64(flux.toByteArray())
    }

    /** Renvoie (algorithme, tableau d'entiers), ou `null` si invalide. */
    fun decompresser(texte: String): Pair<Int, IntArray>? {
        val o = debase64(texte) ?: return null
        if (o.size < 4) return null
        val algorithme = o[0].toInt() and 0xFF
        val tailleDesEntiers = ((o[1].toInt() and 0xFF) shl 16) or
            ((o[2].toInt() and 0xFF) shl 8) or (o[3].toInt() and 0xFF)
        // This counts every 3-bit slot left in the bytes, including those holding the extra
        // stream. The scan below therefore relies on reaching the announced number of zero codes.
        val nTrios = (o.size - 4) * 8 / 3
        val bits3 = depaqueter(o, 4, nTrios, 3)
        // Découpage : on s'arrête à tailleDesEntiers zéros.
        var nEntiers = 0
        var fin = -1
        var nExtra = 0
        for (j in bits3.indices) {
            val v = bits3[j]
            if (v == 0) {
                nEntiers++
                if (nEntiers == tailleDesEntiers) { fin = j + 1; break }
            } else if (v == NORMAL_MAX) {
                nExtra++
            }
        }
        if (tailleDesEntiers == 0) fin = 0
        if (fin < 0) return null
        val normaux = bits3.copyOf(fin)
        // Bytes taken by the used codes; for example, 10 codes = 30 bits = 4 bytes, and the extras
        // start right after.
        val nTriesUtilises = (fin * 3 + 7) / 8
        val debutSupp = 4 + nTriesUtilises
        // A truncated extra stream is rejected before it is read.
        if (o.size < debutSupp + (nExtra * 5 + 7) / 8) return null
        if (nExtra > 0) {
            val supp = depaqueter(o, debutSupp, nExtra, 5)
            var k = 0
            for (j in normaux.indices) {
                // The extras are consumed in the same order that the 7 codes appear.
                if (normaux[j] == NORMAL_MAX) normaux[j] += supp[k++]
            }
        }
        // Différenciation inverse.
        val resultat = IntArray(tailleDesEntiers)
        var derniere = 0
        var index = 0
        var bitCourant = 0
        // Each gap moves the bit position forward and sets the bit below it. A 0 code closes the
        // integer and XORs it with the previous result. For example, codes 1,3,0 set bits 0 and 3,
        // giving 9.
        for (v in normaux) {
            if (v == 0) {
                if (index > 0) derniere = derniere xor resultat[index - 1]
                resultat[index] = derniere
                index++
                bitCourant = 0
                derniere = 0
            } else {
                bitCourant += v
                derniere = derniere or (1 shl (bitCourant - 1))
            }
        }
        return algorithme to resultat
    }

    // Range chaque valeur sur [largeur] bits, bit de poids faible en premier.
    private fun empaqueter(valeurs: List<Int>, largeur: Int): ByteArray {
        // Values are laid out low bit first. For example, 1 and 3 on 3 bits give the bits
        // 1,0,0,1,1,0, which is the byte 25.
        val out = ByteArray((valeurs.size * largeur + 7) / 8)
        var bit = 0
        for (v in valeurs) {
            for (b in 0 until largeur) {
                if ((v shr b) and 1 != 0) {
                    out[bit shr 3] = (out[bit shr 3].toInt() or (1 shl (bit and 7))).toByte()
                }
                bit++
            }
        }
        return out
    }

    // Relit [nombre] valeurs de [largeur] bits à partir de l'octet [debut] ;
    // les bits au-delà du tableau valent 0.
    private fun depaqueter(octets: ByteArray, debut: Int, nombre: Int, largeur: Int): IntArray {
        val out = IntArray(nombre)
        var bit = debut * 8
        for (i in 0 until nombre) {
            var v = 0
            for (b in 0 until largeur) {
                if (bit shr 3 < octets.size && (octets[bit shr 3].toInt() shr (bit and 7)) and 1 != 0) {
                    v = v or (1 shl b)
                }
                bit++
            }
            out[i] = v
        }
        return out
    }
}
