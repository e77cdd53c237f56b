package fr.talraria.acemymusic.coeur

/**
 * Nettoyage et validation des valeurs de tags.
 *
 * Toutes les fonctions sont pures
 * (sans I/O) : isolées des API Android, testables sur la JVM.
 */
object ValeursTags {

    /** Longueur maximale d'un texte de tag, en points de code. */
    const val TEXTE_MAX: Int = 300
    /** Taille maximale d'une pochette, en octets. */
    const val IMAGE_MAX: Int = 8 * 1024 * 1024

    /**
     * Accepts "3", "3/12" or " 3 / 12 ". At most four digits each, so toInt below cannot overflow.
     */
    private val NUMERO = Regex("""^\s*(\d{1,4})\s*(?:/\s*(\d{1,4})\s*)?$""")
    /**
     * The lookarounds require exactly four digits: "2019-05-01" gives 2019, "12345" gives no
     * match.
     */
    private val ANNEE = Regex("""(?<!\d)(\d{4})(?!\d)""")
    /**
     * \p{Z} also catches separators such as non-breaking space, which \s misses in Java.
     */
    private val BLANCS = Regex("[\\s\\p{Z}]+")

    /**
     * Texte d'un tag sous forme brute : null -> "", un booléen s'écrit "True"/"False",
     * tout le reste passe par la conversion textuelle.
     */
    private fun brut(v: Any?): String = when (v) {
        null -> ""
        is Boolean -> if (v) "True" else "False"
        else -> v.toString()
    }

    /** Retourne une valeur textuelle stable pour l'UI ; les champs inconnus restent vides. */
    fun texte(v: Any?): String {
        if (v == null) return ""
        var valeur = brut(v).replace('\u0000', ' ')
        // Collapses runs of blanks and trims the ends: "  a \t b " becomes "a b".
        valeur = valeur.split(BLANCS).filter { it.isNotEmpty() }.joinToString(" ")
        // Compare en points de code, pas en unités UTF-16.
        if (valeur.codePointCount(0, valeur.length) > TEXTE_MAX) {
            // Cutting at a code-point offset never splits a surrogate pair.
            valeur = valeur.take(valeur.offsetByCodePoints(0, TEXTE_MAX))
        }
        return valeur
    }

    /** Lit un numéro de piste/disque en conservant le total éventuel. */
    fun numero(v: Any?): Pair<Int, Int?>? {
        return when (v) {
            // Paire (numéro, total) : un total absent ou nul est ignoré.
            is Pair<*, *> -> {
                val numero = v.first as? Int ?: return null
                val total = (v.second as? Int)?.takeIf { it > 0 }
                if (numero > 0) numero to total else null
            }
            is Int, is Long -> {
                val n = (v as Number).toLong()
                // A Long outside 1..Int.MAX_VALUE is rejected, not truncated by toInt.
                if (n in 1..Int.MAX_VALUE.toLong()) n.toInt() to null else null
            }
            else -> {
                val match = NUMERO.find(brut(v)) ?: return null
                val numero = match.groupValues[1].toInt()
                if (numero <= 0) return null
                // Group 2 is empty when no "/total" part is present.
                var total = match.groupValues[2].takeIf { it.isNotEmpty() }?.toInt()
                if (total != null && total <= 0) total = null
                numero to total
            }
        }
    }

    /** Formate un index métier comme le texte stocké dans les tags. */
    fun texteNumero(v: Any?): String {
        val n = numero(v) ?: return ""
        val (numero, total) = n
        return if (total != null) "$numero/$total" else numero.toString()
    }

    /** Normalise une valeur métier avant écriture ; une valeur vide donne null. */
    fun normaliser(c: ChampTag, v: Any?): Any? {
        if (v == null || (v is String && v.isBlank())) return null
        return when (c) {
            ChampTag.ANNEE, ChampTag.ANNEE_ALBUM -> {
                val annee = ANNEE.find(brut(v))?.groupValues?.get(1)?.toInt()
                if (annee == null || annee !in 1000..2100) {
                    throw ErreurTags("année invalide : ${brut(v).take(20)}")
                }
                annee
            }
            ChampTag.PISTE, ChampTag.DISQUE -> {
                // texteNumero returns "" for any unreadable number, which is turned into an error
                // here.
                texteNumero(v).ifEmpty {
                    throw ErreurTags("${c.libelle.lowercase()} invalide : ${brut(v).take(20)}")
                }
            }
            ChampTag.BPM -> {
                val valeur = brut(v).trim().replace(",", ".").toDoubleOrNull()
                // NaN et infini sont exclus explicitement.
                if (valeur == null || valeur.isNaN() || valeur.isInfinite()) {
                    throw ErreurTags("BPM invalide : ${brut(v).take(20)}")
                }
                // rint rounds half to even (120.5 -> 120, 121.5 -> 122), and the range is checked
                // after rounding, so 19.6 passes as 20.
                val bpm = Math.rint(valeur)
                if (bpm < 20 || bpm > 400) {
                    throw ErreurTags("BPM invalide : ${bpm.toLong()}")
                }
                bpm.toInt()
            }
            else -> texte(v).ifEmpty { null }
        }
    }

    // --- Pochettes ----------------------------------------------------------

    private fun typeImageCommence(octets: ByteArray, vararg signature: Int): Boolean {
        if (octets.size < signature.size) return false
        // Masks with 0xFF because Byte is signed: 0x89 is read as -119.
        return signature.indices.all { (octets[it].toInt() and 0xFF) == signature[it] }
    }

    private fun typeImageAscii(octets: ByteArray, decalage: Int, texte: String): Boolean {
        if (octets.size < decalage + texte.length) return false
        return texte.indices.all { octets[decalage + it] == texte[it].code.toByte() }
    }

    /** Devine le type MIME par signature, sans décoder toute l'image. */
    fun typeImage(o: ByteArray): String? = when {
        typeImageCommence(o, 0x89, 0x50, 0x4E, 0x47) -> "image/png"
        typeImageCommence(o, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        // Bytes 4 to 7 hold the RIFF size, so "WEBP" is read at offset 8.
        typeImageAscii(o, 0, "RIFF") &&
            typeImageAscii(o, 8, "WEBP") -> "image/webp"
        typeImageAscii(o, 0, "GIF87a") ||
            typeImageAscii(o, 0, "GIF89a") -> "image/gif"
        else -> null
    }

    /** Valide une pochette avant de la stocker dans un tag. */
    fun verifierPochette(o: ByteArray) {
        if (o.isEmpty() || o.size > IMAGE_MAX || typeImage(o) == null) {
            throw ErreurTags("pochette : image PNG, JPEG ou WebP de 8 Mo au plus attendue")
        }
    }
}
