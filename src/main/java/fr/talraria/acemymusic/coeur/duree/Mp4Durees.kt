package fr.talraria.acemymusic.coeur.duree

import fr.talraria.acemymusic.coeur.ErreurTags
import kotlin.math.abs

/**
 * Durées MP4/M4A : mesure par les tables de l'atome `stbl`, et réécriture
 * des seuls champs de durée de l'en-tête quand ils sont faux.
 */
object Mp4Durees {

    private fun u8(o: ByteArray, i: Int) = o[i].toInt() and 0xFF

    /**
     * Always non-negative, since the four bytes are read unsigned into a Long.
     */
    private fun be32(o: ByteArray, i: Int): Long =
        (u8(o, i).toLong() shl 24) or (u8(o, i + 1).toLong() shl 16) or
            (u8(o, i + 2).toLong() shl 8) or u8(o, i + 3).toLong()

    private fun be64(o: ByteArray, i: Int): Long = (be32(o, i) shl 32) or be32(o, i + 4)

    private fun ecrire(o: ByteArray, i: Int, n: Long, octets: Int) {
        // Writes the lowest octets bytes of n, big-endian.
        for (k in 0 until octets) o[i + k] = (n ushr (8 * (octets - 1 - k))).toByte()
    }

    class Boite(val type: String, val debut: Int, val corps: Int, val fin: Int)

    /**
     * Découpe une plage d'atomes. En mode [tronque], une boîte plus longue que
     * la plage n'est pas une erreur : on renvoie la boîte coupée à [fin] et on
     * s'arrête là.
     */
    fun boites(o: ByteArray, debut: Int, fin: Int, tronque: Boolean = false): List<Boite> {
        val liste = ArrayList<Boite>()
        var i = debut
        while (i + 8 <= fin) {
            var corps = i + 8
            var taille = be32(o, i)
            // A size of 1 means a 64-bit size follows the type. A size of 0 means the box runs to
            // the end of the range.
            if (taille == 1L) {
                if (i + 16 > fin) break
                taille = be64(o, corps)
                corps = i + 16
            } else if (taille == 0L) {
                taille = (fin - i).toLong()
            }
            // Truncation is only tolerated once the header itself is consistent. A smaller size
            // still throws below.
            if (tronque && taille >= (corps - i) && i + taille > fin) {
                liste.add(Boite(String(o, i + 4, 4, Charsets.ISO_8859_1), i, corps, fin))
                break
            }
            // A size smaller than the header would make i stand still or move back. This also
            // rejects negative 64-bit sizes.
            if (taille < (corps - i) || i + taille > fin) throw ErreurTags("MP4 illisible : boîte qui déborde")
            val suivante = (i + taille).toInt()
            liste.add(Boite(String(o, i + 4, 4, Charsets.ISO_8859_1), i, corps, suivante))
            i = suivante
        }
        return liste
    }

    /** Nombre d'entrées lu à [debut] dans le corps de [b], ou `null` si la
     * boîte ne peut pas contenir autant d'entrées de [largeur] octets. */
    private fun compte(o: ByteArray, b: Boite, debut: Int, largeur: Int): Int? {
        // Room left after the 4-byte count. With a 16-byte body, debut 4 and largeur 8, place is
        // 8, so at most 1 entry is accepted.
        val place = b.fin - b.corps - debut - 4
        if (place < 0) return null
        val n = be32(o, b.corps + debut)
        return if (n <= place.toLong() / largeur) n.toInt() else null
    }

    private fun fille(o: ByteArray, b: Boite, type: String): Boite? =
        boites(o, b.corps, b.fin).firstOrNull { it.type == type }

    private fun chemin(o: ByteArray, b: Boite?, vararg types: String): Boite? =
        types.fold(b) { parent, type -> parent?.let { fille(o, it, type) } }

    /** Position, largeur et valeur d'un champ de durée. */
    class Champ(val position: Int, val octets: Int, val valeur: Long)

    class Piste(
        val echelleFilm: Long, val dureeFilm: Champ,
        val echelle: Long, val dureeMedia: Champ,
        val dureePiste: Champ,
        /** Champ `segment_duration` de l'unique entrée d'`elst`, et son
         * `media_time`. */
        val edition: Pair<Champ, Long>?,
        val editionsMultiples: Boolean,
        val pistes: Int,
        val deltas: LongArray,
        val tailles: LongArray,
        val decalages: LongArray
    )

    /**
     * Trouve l'atome `moov` de premier niveau, ou `null` s'il manque ou si le
     * conteneur est illisible.
     */
    fun moov(o: ByteArray): Boite? = runCatching {
        /**
         * A truncated moov must still cover its own 8-byte header.
         */
        boites(o, 0, o.size, tronque = true).firstOrNull { it.type == "moov" && it.fin - it.debut >= 8 }
    }.getOrNull()

    /** Nombre d'échantillons entièrement présents dans les [tailleFichier]
     * premiers octets. */
    private fun complets(p: Piste, tailleFichier: Long): Int {
        var n = 0
        while (n < p.tailles.size && p.decalages[n] + p.tailles[n] <= tailleFichier) n++
        return n
    }

    /**
     * La piste audio du [moov], ou `null` si le fichier est fragmenté
     * (`mvex`), si une table manque ou si les blocs ne couvrent pas tous les
     * échantillons.
     */
    fun piste(o: ByteArray, moov: Boite): Piste? {
        val filles = boites(o, moov.corps, moov.fin)
        // With mvex, samples are described in moof boxes and stbl does not cover the file.
        if (filles.any { it.type == "mvex" }) return null
        val mvhd = filles.firstOrNull { it.type == "mvhd" } ?: return null
        val traks = filles.filter { it.type == "trak" }
        val trak = traks.firstOrNull {
            // The handler type follows version/flags and pre_defined in the hdlr body.
            chemin(o, it, "mdia", "hdlr")?.let { h -> String(o, h.corps + 8, 4, Charsets.ISO_8859_1) } == "soun"
        } ?: return null
        val mdhd = chemin(o, trak, "mdia", "mdhd") ?: return null
        val tkhd = fille(o, trak, "tkhd") ?: return null
        val stbl = chemin(o, trak, "mdia", "minf", "stbl") ?: return null
        val stts = fille(o, stbl, "stts") ?: return null
        val stsz = fille(o, stbl, "stsz") ?: return null
        val stsc = fille(o, stbl, "stsc") ?: return null
        val stco = fille(o, stbl, "stco")
        val co64 = fille(o, stbl, "co64")
        val sttsN = compte(o, stts, 4, 8) ?: return null
        val n = be32(o, stsz.corps + 8)
        // Caps the three LongArrays of n entries.
        if (n <= 0L || n > 50_000_000L) return null

        val deltas = LongArray(n.toInt())
        var k = 0
        for (i in 0 until sttsN) {
            // Entries start after version/flags and the count. Samples beyond n are dropped, and
            // missing ones keep a delta of 0.
            val nombre = be32(o, stts.corps + 8 + 8 * i)
            val delta = be32(o, stts.corps + 12 + 8 * i)
            for (j in 0 until nombre) {
                if (k >= deltas.size) break
                deltas[k++] = delta
            }
        }

        // A nonzero sample_size means every sample has that size and there is no size table.
        val identique = be32(o, stsz.corps + 4)
        // 12 bytes are version/flags, sample_size and sample_count before the table.
        if (identique == 0L && n > (stsz.fin - stsz.corps - 12).toLong() / 4) return null
        val tailles = LongArray(n.toInt()) {
            if (identique != 0L) identique else be32(o, stsz.corps + 12 + 4 * it)
        }

        val blocs = stco ?: co64 ?: return null
        // stco is used when both stco and co64 are present.
        val N = compte(o, blocs, 4, if (stco != null) 4 else 8) ?: return null
        val premier = LongArray(N) { if (stco != null) be32(o, stco.corps + 8 + 4 * it) else be64(o, co64!!.corps + 8 + 8 * it) }

        val stscN = compte(o, stsc, 4, 12) ?: return null
        val decalages = LongArray(n.toInt())
        var echantillon = 0
        for (i in 0 until stscN) {
            // stsc chunk numbers are 1-based. Each entry runs up to the next entry's first chunk,
            // and the last one runs to N.
            val premierBloc = be32(o, stsc.corps + 8 + 12 * i).toInt() - 1
            if (premierBloc < 0) return null
            val parBloc = be32(o, stsc.corps + 12 + 12 * i).toInt()
            val fin = (if (i + 1 < stscN) be32(o, stsc.corps + 8 + 12 * (i + 1)).toInt() - 1 else N)
                .coerceAtMost(N)
            for (bloc in premierBloc until fin) {
                // Samples in a chunk are contiguous, so each offset is the chunk offset plus the
                // sizes of the samples before it in that chunk.
                var decalage = premier[bloc]
                repeat(parBloc) {
                    // Returning from the lambda only skips this sample, and the loop goes on.
                    if (echantillon >= decalages.size) return@repeat
                    decalages[echantillon] = decalage
                    decalage += tailles[echantillon]
                    echantillon++
                }
            }
        }
        // A sample with no chunk offset makes the whole table unusable.
        if (echantillon < decalages.size) return null

        val elst = chemin(o, trak, "edts", "elst")
        val editions = elst?.let { be32(o, it.corps + 4).toInt() } ?: 0
        val edition: Pair<Champ, Long>? =
            if (elst != null && editions == 1) {
                // Version 1 has an 8-byte segment_duration and media_time. In version 0 both are 4
                // bytes, and media_time is read as signed through toInt, so -1 stays -1.
                if (u8(o, elst.corps) == 1) Champ(elst.corps + 8, 8, be64(o, elst.corps + 8)) to
                    be64(o, elst.corps + 16)
                else Champ(elst.corps + 8, 4, be32(o, elst.corps + 8)) to
                    be32(o, elst.corps + 12).toInt().toLong()
            } else null

        // Field offsets from the box body for version 0 and version 1. In mvhd and mdhd, 64-bit
        // creation and modification times in version 1 move the timescale from 12 to 20 and the
        // duration from 16 to 24; in tkhd the duration moves from 20 to 28.
        fun champ(boite: Boite, v0: Int, v1: Int): Champ =
            if (u8(o, boite.corps) == 1) Champ(boite.corps + v1, 8, be64(o, boite.corps + v1))
            else Champ(boite.corps + v0, 4, be32(o, boite.corps + v0).toLong())

        return Piste(
            echelleFilm = be32(o, mvhd.corps + (if (u8(o, mvhd.corps) == 1) 20 else 12)),
            dureeFilm = champ(mvhd, 16, 24),
            echelle = be32(o, mdhd.corps + (if (u8(o, mdhd.corps) == 1) 20 else 12)),
            dureeMedia = champ(mdhd, 16, 24),
            dureePiste = champ(tkhd, 20, 28),
            edition = edition,
            editionsMultiples = editions > 1,
            pistes = traks.size,
            deltas = deltas,
            tailles = tailles,
            decalages = decalages
        )
    }

    fun mesurer(o: ByteArray, annonceMs: Long): MesureDuree {
        val moov = moov(o)
            ?: return MesureDuree(annonceMs, null, null, false, null, "atome moov absent")
        return mesurer(o, moov, o.size.toLong(), annonceMs)
    }

    fun mesurer(o: ByteArray, moov: Boite, tailleFichier: Long, annonceMs: Long): MesureDuree {
        val piste = runCatching { piste(o, moov) }.getOrNull()
            ?: return MesureDuree(
                annonceMs, null, null, false, null,
                "MP4 fragmenté ou sans piste audio lisible"
            )
        // Only samples lying wholly within tailleFichier count, so a cut-off file is measured on
        // what is really there.
        val present = complets(piste, tailleFichier)
        // Example: deltas summing to 441000 at echelle 44100 give 10000 ms.
        val reelle = piste.deltas.take(present).sum() * 1000 / piste.echelle.coerceAtLeast(1)
        // Durées du média et du film : on retient celle qui s'écarte le plus
        // du vrai compte.
        val candidats = listOf(
            piste.dureeMedia.valeur * 1000 / piste.echelle.coerceAtLeast(1),
            piste.dureeFilm.valeur * 1000 / piste.echelleFilm.coerceAtLeast(1)
        )
        // Picks the candidate farthest from the measured duration.
        val ecoute = candidats.maxBy { abs(it - reelle) }
        val duree = MesureDuree(
            annonceMs,
            reelle,
            ecoute,
            present < piste.tailles.size,
            null,
            null
        )
        // En-tête faux sur une piste réparable ici : la réparation MP4 est proposée.
        val aReparer =
            duree.cas == CasDuree.ENTETE_FAUSSE &&
                reparable(piste) == null
        return if (aReparer) duree.copy(reparation = ReparationDuree.MP4.code) else duree
    }

    /** Raison pour laquelle ce fichier doit être réparé sur le poste, ou
     * `null` s'il peut l'être ici. */
    fun reparable(p: Piste): String? = when {
        p.pistes != 1 -> "plusieurs pistes : à réparer sur le poste"
        p.editionsMultiples -> "liste d'édition à plusieurs entrées : à réparer sur le poste"
        else -> null
    }

    /** Les valeurs à porter dans chaque champ de durée. La durée média vaut la
     * somme des deltas ; la durée de la piste et celle du film valent cette
     * somme convertie en échelle du film, moins le `media_time` de l'unique
     * entrée d'`elst` s'il y en a une, et ce segment reçoit la même valeur. */
    private fun nouveaux(p: Piste): List<Pair<Champ, Long>> {
        val ecoute = p.deltas.sum()
        fun versFilm(t: Long) = t * p.echelleFilm / p.echelle
        // Example: deltas summing to 441000 at echelle 44100, echelleFilm 1000 and media_time 2112
        // give (441000 - 2112) * 1000 / 44100 = 9952. A negative media_time counts as 0.
        val edition = p.edition?.let { (champ, media) ->
            champ to versFilm((ecoute - media.coerceAtLeast(0)).coerceAtLeast(0))
        }
        val film = edition?.second ?: versFilm(ecoute)
        return listOfNotNull(
            p.dureeMedia to ecoute,
            edition,
            p.dureePiste to film,
            p.dureeFilm to film
        )
    }

    /** Fichier avec le `moov` réécrit : champs de durée et rien d'autre. */
    fun reparer(o: ByteArray): ByteArray {
        val moov = moov(o) ?: throw ErreurTags("atome moov absent")
        val piste = piste(o, moov)
            ?: throw ErreurTags("MP4 fragmenté ou sans piste audio lisible")
        if (complets(piste, o.size.toLong()) < piste.tailles.size)
            throw ErreurTags("fichier incomplet : la fin manque, rien à réparer")
        reparable(piste)?.let { throw ErreurTags(it) }
        // Works on a copy, so o is never modified when a check throws.
        val r = o.copyOf()
        for ((champ, valeur) in nouveaux(piste)) {
            // Version-0 fields hold 4 bytes, and ecrire would silently drop the higher bits.
            if (champ.octets == 4 && valeur > 0xFFFFFFFFL)
                throw ErreurTags("durée trop grande pour l'en-tête : à réparer sur le poste")
            ecrire(r, champ.position, valeur, champ.octets)
        }
        controler(o, r)
        return r
    }

    /** Contrôle de la réparation : seuls les champs de durée ont bougé, et la
     * durée de l'en-tête n'est plus fausse. */
    fun controler(avant: ByteArray, apres: ByteArray) {
        // Fields are overwritten in place, so the size cannot change.
        if (avant.size != apres.size) throw ErreurTags("contrôle : taille changée")
        val moov = moov(avant)
        val piste = moov?.let { piste(avant, it) }
        if (moov == null || piste == null)
            throw ErreurTags("contrôle : fichier d'origine illisible")
        // Positions are computed on the original bytes. Any difference outside them rejects the
        // repair.
        val touches = nouveaux(piste).flatMap { (c, _) ->
            (c.position until c.position + c.octets).toList()
        }.toHashSet()
        for (i in avant.indices) if (avant[i] != apres[i] && i !in touches)
            throw ErreurTags("contrôle : l'audio ou les tags auraient changé ; fichier inchangé")
        val verdict = mesurer(apres, 0)
        val reelle = verdict.reelleMs ?: throw ErreurTags("contrôle : fichier réparé illisible")
        if (RegleDuree.classer(reelle, reelle, verdict.enteteMs, verdict.finCoupee) != null)
            throw ErreurTags("contrôle : durée de l'en-tête toujours fausse")
    }
}
