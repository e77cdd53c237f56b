package fr.talraria.acemymusic.coeur.duree

import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.Id3v2

/**
 * Trames MP3 : l'annonce d'un en-tête et le nombre de trames réellement
 * présentes peuvent diverger sur un fichier coupé ou mal terminé.
 */
object Mp3Trames {

    private val DEBITS_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val DEBITS_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

    /** rangé par version : 1 (MPEG 1), 2 (MPEG 2), 25 (MPEG 2.5) */
    private val FREQUENCES = mapOf(
        1 to intArrayOf(44100, 48000, 32000),
        2 to intArrayOf(22050, 24000, 16000),
        25 to intArrayOf(11025, 12000, 8000),
    )

    private const val XING_DRAPEAUX = 0x07

    /**
     * @property annexes octets d'informations annexes qui suivent les 4 octets
     *  de l'en-tête de trame
     */
    class Entete(
        val version: Int,        // 1 (MPEG 1), 2 (MPEG 2), 25 (MPEG 2.5)
        val crc: Boolean,
        val indiceDebit: Int,
        val debitKbps: Int,
        val indiceFrequence: Int,
        val frequence: Int,
        val remplissage: Int,
        val mode: Int,
    ) {
        val echantillons: Int get() = if (version == 1) 1152 else 576

        /**
         * Frame length in bytes. For MPEG 1 at 128 kbps and 44100 Hz: 144 * 128000 / 44100 = 417,
         * or 418 with padding.
         */
        val longueur: Int get() = run {
            val base = if (version == 1) 144 else 72
            base * debitKbps * 1000 / frequence + remplissage
        }

        val annexes: Int get() = if (version == 1) (if (mode == 3) 17 else 32) else (if (mode == 3) 9 else 17)

        /** même version et même fréquence */
        fun compatible(e: Entete) = e.version == version &&
            e.frequence == frequence
    }

    /**
     * @property champTrames/champOctets/champToc positions dans le fichier des
     *  champs Xing présents, pour les réécrire sur place. Tous nuls pour un VBRI.
     */
    class EnteteVbr(
        val type: TypeVbr,
        val trame: Int,
        val longueur: Int,
        val trames: Long?,
        val octets: Long?,
        val champTrames: Int?,
        val champOctets: Int?,
        val champToc: Int?,
        val lame: Int?,
    )

    enum class TypeVbr { XING, INFO, VBRI }

    /**
     * @property finCoupee la dernière trame dépasse la fin de l'audio
     *  (seulement lors d'une analyse complète)
     */
    class Analyse(
        val debut: Int,
        val premiere: Int,
        val fin: Int,
        val finFichier: Int,
        val trames: Int,
        val echantillons: Long,
        val frequence: Int,
        val vbr: EnteteVbr?,
        val finCoupee: Boolean,
        val debitsVaries: Boolean,
        val entete: Entete,
        val positions: IntArray,
    ) {
        /**
         * Example: 1000 MPEG 1 frames at 44100 Hz give 1,152,000 samples, so 26122 ms.
         */
        val dureeMs get() = echantillons * 1000 / frequence
        /**
         * Null when the VBR header gives no frame count or a count of zero.
         */
        val enteteMs get() = vbr?.trames?.takeIf { it > 0 }
            ?.let { it * entete.echantillons * 1000 / frequence }
    }

    // ---- lecture ----

    private fun u8(o: ByteArray, i: Int) = o[i].toInt() and 0xFF

    /**
     * Built as Long so that a top bit set does not make the value negative.
     */
    private fun be32(o: ByteArray, i: Int): Long =
        (u8(o, i).toLong() shl 24) or (u8(o, i + 1).toLong() shl 16) or
            (u8(o, i + 2).toLong() shl 8) or u8(o, i + 3).toLong()

    private fun ecrireBe32(o: ByteArray, i: Int, n: Long) {
        // Only the low 32 bits are written, big-endian.
        for (k in 0 until 4) o[i + k] = (n ushr (24 - k * 8)).toByte()
    }

    /** vrai si le texte ASCII [s] se trouve à la position [i] */
    private fun texte(o: ByteArray, i: Int, s: String) =
        i >= 0 && s.length + i <= o.size && s.indices.all { o[i + it] == s[it].code.toByte() }

    fun entete(o: ByteArray, i: Int): Entete? {
        // The 11 sync bits must all be set.
        if (i < 0 || i + 4 > o.size || o[i] != 0xFF.toByte() || (o[i + 1].toInt() and 0xE0) != 0xE0) return null
        val version = when ((o[i + 1].toInt() shr 3) and 3) {
            3 -> 1; 2 -> 2; 0 -> 25; else -> return null   // bits 01 = réservé
        }
        if (((o[i + 1].toInt() shr 1) and 3) != 1) return null // seule la couche III

        // A protection bit of 0 means a 16-bit CRC follows the header.
        val crc = (o[i + 1].toInt() and 1) == 0
        val indiceDebit = (o[i + 2].toInt() shr 4) and 0xF
        val indiceFrequence = (o[i + 2].toInt() shr 2) and 3
        // Index 0 would give a zero bitrate and a frame length without progress. Index 15 falls
        // outside the bitrate tables. Frequency index 3 is reserved.
        if (indiceDebit == 0 || indiceDebit == 15 || indiceFrequence == 3) return null

        return Entete(
            version = version,
            crc = crc,
            indiceDebit = indiceDebit,
            debitKbps = (if (version == 1) DEBITS_V1 else DEBITS_V2)[indiceDebit],
            indiceFrequence = indiceFrequence,
            frequence = FREQUENCES.getValue(version)[indiceFrequence],
            remplissage = (o[i + 2].toInt() shr 1) and 1,
            mode = (o[i + 3].toInt() shr 6) and 3,
        )
    }

    fun enteteVbr(o: ByteArray, i: Int, e: Entete): EnteteVbr? {
        val tag = i + 4 + e.annexes + (if (e.crc) 2 else 0)
        val xing = texte(o, tag, "Xing")
        if (!xing && !texte(o, tag, "Info")) {
            // VBRI sits at a fixed offset 36. Its fields run up to byte 54.
            if (texte(o, i + 36, "VBRI") && i + 54 <= o.size) {
                return EnteteVbr(
                    TypeVbr.VBRI, i, e.longueur,
                    trames = be32(o, i + 50),
                    octets = be32(o, i + 46),
                    null, null, null, null,
                )
            }
            return null
        }
        var p = tag + 8
        // The 4-byte flags after the tag must be readable.
        if (p > o.size) return null
        val drapeaux = be32(o, tag + 4).toInt()
        var champTrames: Int? = null
        if (drapeaux and 0x1 != 0) {
            champTrames = p; p += 4
        }
        var champOctets: Int? = null
        if (drapeaux and 0x2 != 0) {
            champOctets = p; p += 4
        }
        var champToc: Int? = null
        if (drapeaux and 0x4 != 0) {
            champToc = p; p += 100
        }
        // The quality field is skipped and not kept.
        if (drapeaux and 0x8 != 0) p += 4
        if (p > o.size) return null

        // étiquette d'encodeur (LAME, Lavc, Lavf) juste après les champs Xing
        var lame: Int? = null
        // 36 bytes are required so that lameCrc can read offsets 34 and 35 inside the frame.
        if (p + 36 <= i + e.longueur && p + 36 <= o.size) {
            if (texte(o, p, "LAME") || texte(o, p, "Lavc") || texte(o, p, "Lavf") || texte(o, p, "L3.9")) {
                lame = p
            }
        }

        return EnteteVbr(
            if (xing) TypeVbr.XING else TypeVbr.INFO,
            i, e.longueur,
            champTrames?.let { be32(o, it) },
            champOctets?.let { be32(o, it) },
            champTrames, champOctets, champToc, lame,
        )
    }

    /** Fin de l'audio : avant les étiquettes de fin, étiquette APE comprise. */
    fun finAudio(o: ByteArray): Int {
        var fin = Id3v2.finAudio(o)
        if (fin >= 32 && texte(o, fin - 32, "APETAGEX")) {
            // The APE footer is the last 32 bytes. Its size field is little-endian at footer
            // offset 12 and excludes the header. The top bit of the flags adds the 32-byte header.
            // A size outside 32..fin, including a negative one from the shifts, is ignored.
            val taille = (u8(o, fin - 20) or (u8(o, fin - 19) shl 8) or (u8(o, fin - 18) shl 16) or
                (u8(o, fin - 17) shl 24)) + if (u8(o, fin - 9) and 0x80 != 0) 32 else 0
            if (taille in 32..fin) fin -= taille
        }
        return fin
    }

    /** Lit un en-tête et le confirme par une trame compatible à sa suite. */
    private fun synchro(o: ByteArray, i: Int, fin: Int): Entete? {
        val e = entete(o, i) ?: return null
        val suite = i + e.longueur
        // The last frame has no successor to confirm it, so it is accepted alone.
        if (suite >= fin) return e                      // dernière trame : rien à confirmer
        val suivante = entete(o, suite) ?: return null
        return e.takeIf(suivante::compatible)
    }

    /**
     * Cherche la première trame dans les 64 Ko qui suivent l'étiquette de tête,
     * puis relève les trames une à une jusqu'à la fin de l'audio, en sautant
     * les octets qui n'en sont pas.
     *
     * @param complet false : lit le tableau entier, sans exclure les étiquettes
     *  de fin ni relever les positions des trames
     */
    fun analyser(o: ByteArray, complet: Boolean = true): Analyse? {
        val fin = if (complet) finAudio(o) else o.size
        // Guards against a leading tag size larger than the array.
        var debut = Id3v2.debutAudio(o).coerceAtMost(o.size)

        // premier endroit où deux en-têtes successifs s'accordent
        val limite = minOf(fin, 65536 + debut)
        // Gives up after 64 KiB past the leading tag.
        while (debut < limite && synchro(o, debut, fin) == null) debut++

        val reference = synchro(o, debut, fin) ?: return null
        val vbr = enteteVbr(o, debut, reference)
        // The VBR header frame is left out of the count and positions.
        val premiere = if (vbr != null) debut + reference.longueur else debut

        var pos = premiere
        // The initial capacity assumes about 400 bytes per frame and doubles when full.
        var positions = IntArray(if (complet) maxOf(64, (fin - premiere) / 400) else 0)
        var n = 0
        var echantillons = 0L
        var debitPrecedent = -1
        var debitsVaries = false
        var finCoupee = false

        while (pos < fin) {
            var e = entete(o, pos)
            if (e == null || !e.compatible(reference)) {
                // trou : on reprend à la prochaine trame confirmée et compatible
                // avec la première ; sans elle, l'analyse s'arrête ici
                var p = pos + 1
                // Resynchronises only on a confirmed frame compatible with the first one. When
                // none is found, pos stays at the gap, so the bytes after it fall beyond fin.
                while (p < fin && synchro(o, p, fin)?.compatible(reference) != true) p++
                if (p >= fin) break
                e = entete(o, p)!!
                pos = p
            }
            if (pos + e.longueur > fin) {
                // The partial mode reads only the beginning of the file, where a cut frame is
                // expected.
                finCoupee = complet
                break
            }
            if (debitPrecedent >= 0 && e.debitKbps != debitPrecedent) debitsVaries = true
            debitPrecedent = e.debitKbps
            if (complet) {
                if (n == positions.size) positions = positions.copyOf(positions.size * 2)
                positions[n] = pos
            }
            n++
            echantillons += e.echantillons
            pos += e.longueur
        }
        return Analyse(debut, premiere, pos.coerceAtMost(fin), fin, n, echantillons,
            reference.frequence, vbr, finCoupee, debitsVaries, reference,
            if (complet) positions.copyOf(n) else IntArray(0))
    }

    fun mesurer(o: ByteArray, annonceMs: Long): MesureDuree {
        val a = analyser(o)
            ?: return MesureDuree(annonceMs, null, raison = "aucune trame MP3 lisible")
        val mesure = MesureDuree(annonceMs, a.dureeMs, a.enteteMs, a.finCoupee)
        // A repair is offered only if reparable finds no objection.
        return if (mesure.cas == CasDuree.ENTETE_FAUSSE && reparable(a) == null) {
            mesure.copy(reparation = ReparationDuree.XING.code)
        } else mesure
    }

    /**
     * Dit, d'après le début du fichier, s'il faut le lire en entier : débits
     * variés sans en-tête VBR, en-tête incomplet, ou taille annoncée qui
     * s'écarte de plus de 2 % de la taille réelle.
     */
    fun aLireEnEntier(debut: ByteArray, decalage: Long, tailleFichier: Long): Boolean {
        // With no readable frame, no full read is requested.
        val a = analyser(debut, false) ?: return false
        val vbr = a.vbr ?: return a.debitsVaries
        val octets = vbr.octets ?: return true
        vbr.trames ?: return true
        // Bytes from the VBR header frame to the end of the file. With octets = 5,000,000,
        // anything from 4,900,000 to 5,231,072 is accepted; the extra 128 KiB leaves room for
        // trailing tags.
        val joues = tailleFichier - (decalage + vbr.trame)
        return joues < octets * 98 / 100 || joues > octets * 102 / 100 + 128 * 1024
    }

    // ---- réparation ----

    fun reparable(a: Analyse) = when {
        a.finCoupee -> "fichier incomplet : la fin manque, rien à réparer"
        a.trames < 2 -> "trop peu de trames"
        // Positions are filled only by a complete analysis.
        a.positions.size != a.trames -> "trames non relevées"
        else -> null
    }

    /**
     * Entry n is the offset of the frame at n % of the count, scaled to 0..255 of total. With 1000
     * frames, entry 50 uses frame 500. xing adds the bytes before premiere.
     */
    private fun toc(a: Analyse, xing: Int, total: Long) = ByteArray(100) { n ->
        val index = (n.toLong() * a.trames / 100).toInt().coerceIn(0, a.trames - 1)
        ((xing.toLong() + (a.positions[index] - a.premiere)) * 256 / total).coerceIn(0, 255).toByte()
    }

    /** CRC 16 bits rangé aux octets 34 et 35 de l'en-tête LAME. */
    fun lameCrc(o: ByteArray, debut: Int): Int {
        val p = debut + 34
        return ((o[p].toInt() and 0xFF) shl 8) or (o[p + 1].toInt() and 0xFF)
    }

    /** CRC-16 (polynôme inversé 0xA001) sur la zone indiquée. */
    fun crc16(o: ByteArray, debut: Int, fin: Int) = run {
        // Reflected CRC-16 starting from 0.
        var crc = 0
        for (p in debut until fin) {
            crc = crc xor (o[p].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        crc and 0xFFFF
    }

    private fun trameXing(o: ByteArray, a: Analyse): ByteArray {
        val e = a.entete
        // The byte count is side information, then header, tag, flags, frame count, byte count and
        // a 100-byte TOC.
        val besoin = e.annexes + 4 + 4 + 4 + 4 + 4 + 100
        // le plus petit débit dont la trame peut contenir l'en-tête Xing
        val debits = if (e.version == 1) DEBITS_V1 else DEBITS_V2
        // Example for MPEG 1 stereo at 44100 Hz: besoin = 152. Index 2 gives 130 bytes and index 3
        // gives 156, so index 3 is chosen.
        val indice = (1..14).firstOrNull { n ->
            val base = if (e.version == 1) 144 else 72
            base * debits[n] * 1000 / e.frequence >= besoin
        } ?: throw ErreurTags("aucun débit ne permet d'écrire l'en-tête Xing")

        val base = if (e.version == 1) 144 else 72
        val taille = base * debits[indice] * 1000 / a.frequence
        val trame = ByteArray(taille)
        trame[0] = 0xFF.toByte()
        // Setting the protection bit removes the 2-byte CRC, so the tag sits at annexes + 4, where
        // enteteVbr looks for it.
        trame[1] = (o[a.premiere + 1].toInt() or 1).toByte() // MPEG + couche III, protection levée
        // Keeps the frequency bits and clears padding, matching the unpadded size computed above.
        trame[2] = ((indice shl 4) or (o[a.premiere + 2].toInt() and 0xC)).toByte()
        // The mode is copied because the side-information size in annexes depends on it.
        trame[3] = o[a.premiere + 3]                         // même mode
        "Xing".forEachIndexed { n, c -> trame[e.annexes + 4 + n] = c.code.toByte() }
        ecrireBe32(trame, e.annexes + 8, XING_DRAPEAUX.toLong())
        ecrireBe32(trame, e.annexes + 12, a.trames.toLong())
        // Includes the inserted frame.
        val octets = taille.toLong() + (a.fin - a.premiere)  // trame Xing comprise
        ecrireBe32(trame, e.annexes + 16, octets)
        // Offsets shift by taille because the new frame comes first.
        toc(a, taille, octets).copyInto(trame, e.annexes + 20)
        return trame
    }

    /**
     * Réécrit ou ajoute l'en-tête Xing sans toucher aux trames audio, puis
     * contrôle le résultat.
     */
    fun reparer(o: ByteArray): ByteArray {
        val a = analyser(o) ?: throw ErreurTags("aucune trame MP3 lisible")
        reparable(a)?.let { throw ErreurTags(it) }
        val vbr = a.vbr
        val image = if (vbr == null || vbr.type == TypeVbr.VBRI || vbr.champTrames == null) {
            // pas d'en-tête Xing réécrivable : une trame Xing est insérée devant l'audio
            val trame = trameXing(o, a)
            // A VBRI frame, or a Xing or Info frame without a frame count, is replaced by the new
            // frame, since the copy resumes at premiere.
            // Without a VBR header, the frame goes just before the first audio frame.
            val insertion = vbr?.trame ?: a.premiere
            o.copyOfRange(0, insertion) + trame + o.copyOfRange(a.premiere, o.size)
        } else {
            o.copyOf().also { n ->
                ecrireBe32(n, vbr.champTrames, a.trames.toLong())
                // Counts the header frame itself, unlike the audio that starts at premiere.
                val octets = (a.fin - a.debut).toLong()  // de la trame d'en-tête à la fin de l'audio
                vbr.champOctets?.let { ecrireBe32(n, it, octets) }
                // positions are relative to premiere, so the header frame length is added.
                vbr.champToc?.let { toc(a, vbr.longueur, octets).copyInto(n, it) }
                // le CRC LAME couvre les 190 premiers octets de la trame : il n'est
                // recalculé que s'il était juste avant la réécriture
                vbr.lame?.let { debutLame ->
                    val intact = debutLame + 34 >= vbr.trame + 190 &&
                        crc16(o, vbr.trame, vbr.trame + 190) == lameCrc(o, debutLame)
                    if (intact) {
                        val crc = crc16(n, vbr.trame, vbr.trame + 190)
                        n[debutLame + 34] = (crc ushr 8).toByte()
                        n[debutLame + 35] = crc.toByte()
                    }
                }
            }
        }
        // Throws on any difference, so no unchecked image is returned.
        controler(o, image)
        return image
    }

    /** Vérifie que seule l'annonce de durée a changé et qu'elle est désormais juste. */
    fun controler(avant: ByteArray, apres: ByteArray) {
        val aAvant = analyser(avant) ?: throw ErreurTags("contrôle : fichier d'origine illisible")
        val aApres = analyser(apres) ?: throw ErreurTags("contrôle : fichier réparé illisible")
        if (!egal(avant, 0, Id3v2.debutAudio(avant), apres, 0, Id3v2.debutAudio(apres)))
            throw ErreurTags("contrôle : étiquette de tête changée")
        if (!egal(avant, aAvant.premiere, aAvant.fin, apres, aApres.premiere, aApres.fin))
            throw ErreurTags("contrôle : l'audio aurait changé ; fichier inchangé")
        if (!egal(avant, aAvant.fin, avant.size, apres, aApres.fin, apres.size))
            throw ErreurTags("contrôle : fin du fichier changée")
        // The repaired file must read the same number of frames, with no cut end.
        if (aApres.trames != aAvant.trames || aApres.finCoupee)
            throw ErreurTags("contrôle : trames relues différentes")
        val annonce = aApres.enteteMs
            ?: throw ErreurTags("contrôle : en-tête de durée absent")
        // Any case returned by classer means the announced duration still disagrees.
        if (RegleDuree.classer(annonce, aApres.dureeMs, annonce, false) != null)
            throw ErreurTags("contrôle : durée de l'en-tête toujours fausse")
    }

    /**
     * Lengths are compared first, so the loop never reads past either range.
     */
    private fun egal(a: ByteArray, debutA: Int, finA: Int, b: ByteArray, debutB: Int, finB: Int) =
        finA - debutA == finB - debutB && (0 until finA - debutA).all { a[debutA + it] == b[debutB + it] }

    /**
     * Extrait les dernières [ms] millisecondes d'audio, en trames entières.
     * @return null si aucune trame n'est lisible
     */
    fun fin(o: ByteArray, ms: Long = 10_000): ByteArray? {
        val a = analyser(o) ?: return null
        if (a.positions.isEmpty()) return null
        // Example: 44100 * 10000 / 1000 / 1152 = 382 frames, limited to 1..the number of frames.
        val vers = (a.frequence * ms / 1000 / a.entete.echantillons).toInt()
            .coerceIn(1, a.positions.size)
        return o.copyOfRange(a.positions[a.positions.size - vers], a.fin)
    }

}
