package fr.talraria.acemymusic.coeur

import java.io.InputStream
import java.io.OutputStream

/**
 * Tags d'un fichier M4A lu ou réécrit par flux : seul l'atome `moov` est chargé en mémoire,
 * le reste (dont `mdat`) passe sans être gardé.
 *
 * La réécriture ne touche que l'ilst de `moov/udta/meta` ; quand `moov` change de taille et
 * précède les données, les positions des blocs (`stco`/`co64`) sont décalées d'autant.
 */
object Mp4Tags {

    /** L'ilst de `udta/meta` dans le contenu de [moov] (ses filles, de 0 à la fin), ou null. */
    fun ilst(moov: ByteArray): Mp4Boites.Boite? {
        val udta = Mp4Boites.filles(moov, 0, moov.size).firstOrNull { it.type == "udta" } ?: return null
        val meta = Mp4Boites.filles(moov, udta.contenu, udta.fin).firstOrNull { it.type == "meta" } ?: return null
        val debut = Mp4Boites.debutMeta(moov, meta.contenu, meta.fin)
        return Mp4Boites.filles(moov, debut, meta.fin).firstOrNull { it.type == "ilst" }
    }

    /** Tags du flux, lus dans `moov` ; le flux n'est pas lu au-delà. */
    fun lire(e: InputStream): LectureTags {
        while (true) {
            val h = Mp4Boites.entete(e) ?: throw ErreurTags("MP4 illisible : atome moov absent")
            if (h.type != "moov") {
                Mp4Boites.copierN(e, null, h.contenu)
                continue
            }
            val moov = Mp4Boites.contenu(e, h)
            val i = ilst(moov) ?: return LectureTags(ChampsTags(), null, "MP4")
            return LectureTags(
                Mp4Ilst.champs(moov, i.contenu, i.fin),
                Mp4Ilst.pochette(moov, i.contenu, i.fin),
                "MP4",
                Mp4Identifiants.identifiantsIlst(moov, i.contenu, i.fin),
            )
        }
    }

    /** SHA-256 des seules données audio : le contenu des atomes `mdat`, dans l'ordre du fichier. */
    fun empreinteControle(e: InputStream): String {
        val md = FluxAudio.sha256()
        var donnees = false
        while (true) {
            val h = Mp4Boites.entete(e) ?: break
            if (h.type == "mdat") donnees = true
            Mp4Boites.copierN(e, null, h.contenu, if (h.type == "mdat") md else null)
        }
        if (!donnees) throw ErreurTags("MP4 illisible : aucune donnée audio (mdat)")
        return FluxAudio.hex(md)
    }

    /** Recopie [e] vers [s] avec l'ilst réécrit selon [m] ; tout le reste passe tel quel. */
    fun reecrire(e: InputStream, s: OutputStream, m: Mp4Ilst.Modifs) {
        var position = 0L
        var moovVu = false
        while (true) {
            val h = Mp4Boites.entete(e) ?: break
            if (h.type != "moov" || moovVu) {
                s.write(h.octets)
                Mp4Boites.copierN(e, s, h.contenu)
                position += h.taille
                continue
            }
            moovVu = true
            val ancien = Mp4Boites.contenu(e, h)
            val ancienneTaille = h.octets.size.toLong() + ancien.size
            val contenu = nouveauMoov(ancien, m)
            val atome = Mp4Boites.boite("moov", contenu)
            // Data stored after the old moov moves by the difference in size.
            val decalage = atome.size - ancienneTaille
            if (decalage != 0L) decaler(atome, 8, atome.size, position + ancienneTaille, decalage)
            s.write(atome)
            position += ancienneTaille
        }
        if (!moovVu) throw ErreurTags("MP4 illisible : atome moov absent")
    }

    /** Le contenu de `moov` avec l'ilst réécrit, les conteneurs manquants créés au besoin. */
    private fun nouveauMoov(o: ByteArray, m: Mp4Ilst.Modifs): ByteArray {
        val filles = Mp4Boites.filles(o, 0, o.size)
        if (filles.any { it.type == "mvex" }) throw ErreurTags("M4A fragmenté : lecture seule")
        val udta = filles.firstOrNull { it.type == "udta" }
        val meta = udta?.let { u -> Mp4Boites.filles(o, u.contenu, u.fin).firstOrNull { it.type == "meta" } }
        val ilst = meta?.let {
            Mp4Boites.filles(o, Mp4Boites.debutMeta(o, it.contenu, it.fin), it.fin).firstOrNull { b -> b.type == "ilst" }
        }
        val nouvelle = Mp4Ilst.contenu(if (ilst != null) o else null, ilst?.contenu ?: 0, ilst?.fin ?: 0, m)
        // Nothing to write and no ilst to empty: moov stays as it is.
        if (ilst == null && nouvelle.isEmpty()) return o
        val atomeIlst = Mp4Boites.boite("ilst", nouvelle)
        return when {
            ilst != null ->
                remplacer(o, listOf(udta!!, meta), ilst, atomeIlst)
            meta != null ->
                remplacer(o, listOf(udta!!), meta, Mp4Boites.boite("meta", o.copyOfRange(meta.contenu, meta.fin) + atomeIlst))
            udta != null ->
                remplacer(o, emptyList(), udta, Mp4Boites.boite("udta", o.copyOfRange(udta.contenu, udta.fin) + metaNeuf(atomeIlst)))
            else -> o + Mp4Boites.boite("udta", metaNeuf(atomeIlst))
        }
    }

    /** Remplace l'atome [cible] par [neuf] dans [o], en refaisant les en-têtes de ses [parents]. */
    private fun remplacer(o: ByteArray, parents: List<Mp4Boites.Boite>, cible: Mp4Boites.Boite, neuf: ByteArray): ByteArray {
        var bloc = neuf
        var courant = cible
        for (parent in parents.asReversed()) {
            bloc = Mp4Boites.boite(
                parent.type,
                o.copyOfRange(parent.contenu, courant.debut) + bloc + o.copyOfRange(courant.fin, parent.fin),
            )
            courant = parent
        }
        return o.copyOfRange(0, courant.debut) + bloc + o.copyOfRange(courant.fin, o.size)
    }

    /** Un atome `meta` neuf (version et drapeaux nuls, gestionnaire `mdir`) portant [ilst]. */
    private fun metaNeuf(ilst: ByteArray): ByteArray {
        val hdlr = Mp4Boites.boite(
            "hdlr",
            ByteArray(8) + "mdir".toByteArray(Charsets.ISO_8859_1) + "appl".toByteArray(Charsets.ISO_8859_1) +
                ByteArray(8) + ByteArray(1),
        )
        return Mp4Boites.boite("meta", ByteArray(4) + hdlr + ilst)
    }

    /** Décale de [decalage] les positions `stco`/`co64` d'au moins [seuil] trouvées dans [debut, fin). */
    private fun decaler(o: ByteArray, debut: Int, fin: Int, seuil: Long, decalage: Long) {
        for (b in Mp4Boites.filles(o, debut, fin)) {
            when (b.type) {
                "trak", "mdia", "minf", "stbl" -> decaler(o, b.contenu, b.fin, seuil, decalage)
                "stco", "co64" -> {
                    val largeur = if (b.type == "stco") 4 else 8
                    val n = Mp4Boites.u32(o, b.contenu + 4)
                    if (n > (b.fin - b.contenu - 8).toLong() / largeur) throw ErreurTags("MP4 illisible : table ${b.type} tronquée")
                    for (k in 0 until n.toInt()) {
                        val i = b.contenu + 8 + k * largeur
                        val v = if (largeur == 4) Mp4Boites.u32(o, i) else (Mp4Boites.u32(o, i) shl 32) or Mp4Boites.u32(o, i + 4)
                        if (v < seuil) continue
                        val nv = v + decalage
                        if (largeur == 4 && nv > 0xFFFFFFFFL) throw ErreurTags("MP4 : position de bloc trop grande")
                        val octets = if (largeur == 4) Mp4Boites.be32(nv) else Mp4Boites.be64(nv)
                        octets.copyInto(o, i)
                    }
                }
            }
        }
    }
}
