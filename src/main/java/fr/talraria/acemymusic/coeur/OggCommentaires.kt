package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Lecture et réécriture des tags des conteneurs Ogg : Vorbis et Opus. */
internal object OggCommentaires {

    const val VORBIS = "vorbis"
    const val OPUS = "opus"

    /**
     * Page Ogg repérée dans un tableau d'octets : bornes, champs d'en-tête,
     * table de segments et début du corps.
     */
    class Page(
        val debut: Int, val fin: Int, val drapeaux: Int,
        val granule: Long, val serie: Int, val numero: Int,
        val segments: IntArray, val corps: Int,
    )

    class Flux(
        val codec: String, val pages: List<Page>,
        val entetes: List<ByteArray>, val derniereEntete: Int,
    ) { val nom get() = if (codec == OPUS) "Opus" else "Ogg Vorbis" }

    /**
     * Header type flag bits: continuation, beginning of stream, end of stream.
     */
    private const val CONTINUE = 1
    private const val DEBUT = 2
    private const val FIN = 4

    /**
     * MSB-first CRC-32 table with no bit reflection. Entry i is the CRC of the single byte i.
     */
    private val TABLE = IntArray(256) { index ->
        var valeur = index shl 24
        repeat(8) {
            valeur = if (valeur and 0x8000_0000.toInt() != 0) {
                (valeur shl 1) xor 0x04c1_1db7
            } else {
                valeur shl 1
            }
        }
        valeur
    }

    private fun u8(octets: ByteArray, pos: Int) = octets[pos].toInt() and 0xff
    private fun le32(octets: ByteArray, pos: Int): Int =
        u8(octets, pos) or (u8(octets, pos + 1) shl 8) or
            (u8(octets, pos + 2) shl 16) or (u8(octets, pos + 3) shl 24)
    private fun le64(octets: ByteArray, pos: Int): Long {
        var valeur = 0L
        for (i in 0 until 8) valeur = valeur or ((octets[pos + i].toLong() and 0xffL) shl (8 * i))
        return valeur
    }
    private fun ecrireLe32(octets: ByteArray, pos: Int, valeur: Int) {
        for (k in 0 until 4) octets[pos + k] = (valeur ushr (8 * k)).toByte()
    }

    /** CRC du conteneur Ogg : polynôme 0x04c11db7, sans inversion, à partir de [depart]. */
    private fun crc(depart: Int, octets: ByteArray, debut: Int, fin: Int): Int {
        var courant = depart
        for (i in debut until fin) {
            // The top byte of the running CRC is combined with the next input byte to pick the
            // table entry.
            courant = (courant shl 8) xor TABLE[((courant ushr 24) xor u8(octets, i)) and 0xff]
        }
        return courant
    }

    /** CRC d'une page : octets complets, champ CRC (22..25) mis à zéro. */
    fun crcPage(octets: ByteArray, debut: Int, fin: Int): Int {
        var courant = crc(0, octets, debut, debut + 22)
        // Four zero bytes stand in for the stored CRC, so the input array is not modified.
        courant = crc(courant, ByteArray(4), 0, 4)         // champ CRC à zéro
        return crc(courant, octets, debut + 26, fin)
    }

    /** Pages du flux. Aucun reste toléré entre les pages. */
    fun pages(octets: ByteArray, quoi: String = "Ogg"): List<Page> {
        val liste = mutableListOf<Page>()
        var debut = 0
        while (debut < octets.size) {
            // The 27-byte fixed header is bounds-checked before any of its bytes are read.
            if (debut + 27 > octets.size || octets[debut] != 'O'.code.toByte() ||
                octets[debut + 1] != 'g'.code.toByte() || octets[debut + 2] != 'g'.code.toByte() ||
                octets[debut + 3] != 'S'.code.toByte()
            ) throw ErreurTags("$quoi illisible : page Ogg attendue à l'octet $debut")
            if (octets[debut + 4] != 0.toByte()) {
                throw ErreurTags("$quoi illisible : version de page Ogg inconnue")
            }
            val nbSegments = u8(octets, debut + 26)
            val debutCorps = debut + 27 + nbSegments
            if (debutCorps > octets.size) throw ErreurTags("$quoi illisible : page tronquée")
            val segments = IntArray(nbSegments) { u8(octets, debut + 27 + it) }
            // One page holds at most 27 + 255 + 255 * 255 = 65307 bytes.
            val finPage = debutCorps + segments.sum()
            if (finPage > octets.size) throw ErreurTags("$quoi illisible : page tronquée")
            if (crcPage(octets, debut, finPage) != le32(octets, debut + 22)) {
                throw ErreurTags("$quoi illisible : somme de contrôle fausse (page ${liste.size})")
            }
            liste.add(Page(debut, finPage, u8(octets, debut + 5), le64(octets, debut + 6),
                le32(octets, debut + 14), le32(octets, debut + 18), segments, debutCorps))
            debut = finPage
        }
        if (liste.isEmpty()) throw ErreurTags("$quoi illisible : fichier vide")
        return liste
    }

    /** Codec, pages, en-têtes, et la première page de données audio. */
    class Entetes internal constructor(
        val codec: String, val p0: PageFlux, val paquets: List<ByteArray>,
        val derniere: PageFlux, val rangDerniere: Int, val premiereAudio: PageFlux,
    ) { val nom get() = if (codec == OPUS) "Opus" else "Ogg Vorbis" }

    // Refuse une page d'un autre flux ou un nouveau début de flux.
    private fun memeFlux(premier: PageFlux, page: PageFlux) {
        // Infix and binds tighter than !=, so the flag is masked before the comparison.
        if (page.serie != premier.serie || page.drapeaux and DEBUT != 0) {
            throw ErreurTags("Ogg à plusieurs flux (multiplexé ou chaîné) : lecture seule")
        }
    }

    /** Lit les pages Ogg une à une depuis un flux, sans les garder en mémoire. */
    class LecteurPages(private val entree: InputStream, private val quoi: String = "Ogg") {
        private var position = 0L
        private var nombre = 0

        fun suivante(): PageFlux? {
            val entete = FluxAudio.lireN(entree, 27)
            // An empty read at a page boundary is a normal end, except before the first page. A
            // partial header is an error.
            if (entete.isEmpty()) {
                if (nombre == 0) throw ErreurTags("$quoi illisible : fichier vide")
                return null
            }
            val debut = position
            if (entete.size < 27 || entete[0] != 'O'.code.toByte() ||
                entete[1] != 'g'.code.toByte() || entete[2] != 'g'.code.toByte() ||
                entete[3] != 'S'.code.toByte()) {
                throw ErreurTags("$quoi illisible : page Ogg attendue à l'octet $debut")
            }
            if (entete[4] != 0.toByte()) {
                throw ErreurTags("$quoi illisible : version de page Ogg inconnue")
            }
            val nbSegments = u8(entete, 26)
            val segPorte = FluxAudio.lireN(entree, nbSegments)
            if (segPorte.size < nbSegments) {
                throw ErreurTags("$quoi illisible : page tronquée")
            }
            val segments = IntArray(nbSegments) { u8(segPorte, it) }
            val total = segments.sum()
            val corps = 27 + nbSegments
            val page = ByteArray(corps + total)
            entete.copyInto(page)
            segPorte.copyInto(page, destinationOffset = 27)
            val porte = FluxAudio.lireN(entree, total)
            if (porte.size < total) {
                throw ErreurTags("$quoi illisible : page tronquée")
            }
            porte.copyInto(page, destinationOffset = corps)
            if (crcPage(page, 0, page.size) != le32(page, 22)) {
                throw ErreurTags("$quoi illisible : somme de contrôle fausse (page $nombre)")
            }
            // Position advances only after the page passed its checks, so debut in messages is
            // that page's offset.
            position += page.size
            nombre++
            return PageFlux(debut, page, u8(page, 5), le64(page, 6),
                le32(page, 14), le32(page, 18), segments)
        }
    }

    class PageFlux(
        val debut: Long, val octets: ByteArray, val drapeaux: Int,
        val granule: Long, val serie: Int, val numero: Int, val segments: IntArray,
    ) { val corps get() = 27 + segments.size }

    /** Page suivante du flux audio à partir d'un lecteur avancé. */
    fun audioSuivante(lecteur: LecteurPages, entetes: Entetes): PageFlux? =
        lecteur.suivante()?.also { memeFlux(entetes.p0, it) }

    // Lit les en-têtes (identification, commentaires, configuration) puis la
    // première page audio.
    fun entetes(lecteur: LecteurPages): Entetes {
        // The first page must carry the beginning-of-stream flag.
        val p0 = lecteur.suivante() ?: throw ErreurTags("Ogg illisible : fichier vide")
        if (p0.drapeaux and DEBUT == 0) {
            throw ErreurTags("Ogg illisible : première page sans début de flux")
        }
        // Première page : le SEUL paquet d'identification, terminé par la page.
        if (p0.segments.isEmpty() || p0.segments.last() == 255 ||
            p0.segments.dropLast(1).any { it != 255 }) {
            throw ErreurTags("Ogg illisible : la première page doit porter le seul paquet d'identification")
        }
        // The identification packet is the whole body of the first page.
        val id = p0.octets.copyOfRange(p0.corps, p0.octets.size)
        val codec = when {
            entetesCommence(id, "\u0001vorbis") -> VORBIS
            entetesCommence(id, "OpusHead") -> OPUS
            else -> throw ErreurTags("Ogg : codec ni Vorbis ni Opus (lecture seule)")
        }
        // Vorbis carries three header packets (identification, comments, setup) and Opus two
        // (head, tags).
        val attendus = if (codec == VORBIS) 3 else 2
        val paquets = mutableListOf(id)
        val tampon = ByteArrayOutputStream()
        var derniere: PageFlux? = null
        var pages = 0
        // On lit les pages jusqu'au dernier en-tête attendu, sans revenir en
        // arrière sur une page lue.
        LECTURE@ while (true) {
            val page = lecteur.suivante() ?: break
            memeFlux(p0, page)
            pages++
            if (page.drapeaux and FIN != 0) break
            // Le drapeau de suite doit correspondre à un paquet en cours.
            val enCours = page.drapeaux and CONTINUE != 0
            // The continuation flag must be set exactly when the buffer holds an unfinished
            // packet.
            if (enCours != tampon.size() > 0) {
                throw ErreurTags("Ogg illisible : suite de paquet incohérente (page $pages)")
            }
            // The buffer is reset after each packet, so this caps a single header packet. It is
            // checked per segment, so it can be passed by at most 255 bytes.
            val MAX_ENTETES = 24 * 1024 * 1024  // plafond des en-têtes
            var pos = page.corps
            for ((i, lg) in page.segments.withIndex()) {
                tampon.write(page.octets, pos, lg)
                pos += lg
                if (tampon.size() > MAX_ENTETES) {
                    throw ErreurTags("en-têtes Ogg de plus de 24 Mo : à corriger sur le poste")
                }
                // A segment shorter than 255 ends the packet. A 255 segment means the packet goes
                // on, possibly into the next page.
                if (lg < 255) {
                    paquets.add(tampon.toByteArray())
                    tampon.reset()
                    if (paquets.size == attendus) {
                        // Headers must end exactly at a page end so the audio pages can be copied
                        // unchanged, with only their number and CRC rewritten.
                        if (i != page.segments.lastIndex) {
                            throw ErreurTags("Ogg : en-têtes et audio sur la même page (lecture seule)")
                        }
                        derniere = page
                        break@LECTURE
                    }
                }
            }
        }
        val derniere0 = derniere ?: throw ErreurTags("Ogg illisible : en-têtes incomplets")
        // Première page audio : même flux, début de paquet.
        val premiereAudio = lecteur.suivante()
            ?: throw ErreurTags("Ogg sans audio : rien à corriger")
        memeFlux(p0, premiereAudio)
        // Audio must start on a fresh packet, since the header pages before it are rebuilt.
        if (premiereAudio.drapeaux and CONTINUE != 0) {
            throw ErreurTags("Ogg illisible : première page audio en suite de paquet")
        }
        // The comment packet starts with the codec prefix: byte 3 plus "vorbis", or "OpusTags".
        if (!entetesCommence(paquets[1], String(prefixe(codec), Charsets.ISO_8859_1))) {
            throw ErreurTags("Ogg illisible : paquet de commentaires absent")
        }
        return Entetes(codec, p0, paquets, derniere0, pages, premiereAudio)
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the char length equals the byte length.
     */
    private fun entetesCommence(octets: ByteArray, texte: String): Boolean =
        octets.size >= texte.length &&
            String(octets, 0, texte.length, Charsets.ISO_8859_1) == texte

    // Lecture sur un flux unique et contrainte ; pas de découpage « au mieux ».
    fun flux(octets: ByteArray): Flux {
        val pages = pages(octets)
        // All pages must share one serial, and only the first may carry the beginning flag.
        if (!(pages.all { it.serie == pages[0].serie } &&
                pages.drop(1).none { it.drapeaux and DEBUT != 0 })) {
            throw ErreurTags("Ogg à plusieurs flux (multiplexé ou chaîné) : lecture seule")
        }
        val entetes = entetes(LecteurPages(octets.inputStream()))
        // rangDerniere counts pages after the first up to the last header page, so it is that
        // page's index in pages.
        return Flux(entetes.codec, pages, entetes.paquets, entetes.rangDerniere)
    }

    private fun prefixe(codec: String) = if (codec == VORBIS) ENTETE_VORBIS else ENTETE_OPUS

    /** Décode le paquet de commentaires, après le préfixe du codec. */
    fun commentaires(f: Flux): CommentairesVorbis.Liste =
        CommentairesVorbis.decoder(f.entetes[1], prefixe(f.codec).size, f.nom)

    fun commentaires(e: Entetes): CommentairesVorbis.Liste =
        CommentairesVorbis.decoder(e.paquets[1], prefixe(e.codec).size, e.nom)

    fun lire(octets: ByteArray): LectureTags = lire(octets.inputStream(), complet = true)

    /**
     * Lecture légère : les pages d'en-tête, jamais l'audio. `complet` lit
     * aussi toutes les pages audio, pour les contrôler.
     */
    fun lire(entree: InputStream, complet: Boolean = false): LectureTags {
        val lecteur = LecteurPages(entree)
        val entetes = entetes(lecteur)
        // Each audio page is read for its CRC and serial check, then discarded.
        if (complet) while (audioSuivante(lecteur, entetes) != null) Unit
        val liste = commentaires(entetes).commentaires
        return LectureTags(CommentairesVorbis.champs(liste), CommentairesVorbis.pochette(liste),
            entetes.nom, CommentairesVorbis.identifiants(liste))
    }

    /**
     * Enveloppe les paquets en pages Ogg : 255 segments max par page, un
     * paquet vide encode un paquet de taille nulle, numéros de page à
     * partir de [numero].
     */
    fun paginer(paquets: List<ByteArray>, serie: Int, numero: Int): List<ByteArray> {
        // Emplacement d'un segment dans son paquet d'origine.
        class Segment(val paquet: Int, val decalage: Int, val longueur: Int)

        // Découpage à plat en segments de 255 octets au plus.
        val segments = ArrayList<Segment>()
        for ((indice, paquet) in paquets.withIndex()) {
            var decalage = 0
            do {
                // The do-while always emits at least one segment. A 510-byte packet gives 255,
                // 255, 0, and an empty packet gives one 0.
                val segment = minOf(255, paquet.size - decalage)
                segments.add(Segment(indice, decalage, segment))
                decalage += segment
            } while (segment == 255)  // un paquet multiple de 255 finit sur un zéro
        }
        // 255 segments per page is the limit of the one-byte count. A packet may span pages.
        return segments.chunked(255).mapIndexed { indicePage, couture ->
            val premier = couture.first()
            val finit = couture.any { it.longueur < 255 }
            // A page continues a packet when its first segment does not start at offset 0 of that
            // packet.
            val drapeaux = if (premier.decalage > 0) CONTINUE else 0
            val enTete = ByteArray(27 + couture.size)
            "OggS".toByteArray(Charsets.ISO_8859_1).copyInto(enTete)
            enTete[5] = drapeaux.toByte()
            // Granule : -1 si aucun paquet ne finit sur la page.
            val granule = if (finit) 0L else -1L
            for (k in 0 until 8) enTete[6 + k] = (granule ushr (8 * k)).toByte()
            ecrireLe32(enTete, 14, serie)
            ecrireLe32(enTete, 18, numero + indicePage)
            // Up to 255 fits when read back unsigned by u8.
            enTete[26] = couture.size.toByte()
            couture.forEachIndexed { i, s -> enTete[27 + i] = s.longueur.toByte() }
            val sortie = ByteArrayOutputStream()
            sortie.write(enTete)
            couture.forEach { sortie.write(paquets[it.paquet], it.decalage, it.longueur) }
            // The CRC field is still zero here, and crcPage ignores it anyway.
            sortie.toByteArray().also { page -> ecrireLe32(page, 22, crcPage(page, 0, page.size)) }
        }
    }

    /**
     * Réécrit le fichier avec les valeurs données, normalisées d'abord, la
     * pochette et les [identifiants].
     *
     * La réécriture est en flux : une seule page audio est gardée en mémoire.
     */
    fun reecrire(octets: ByteArray, valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray? = null, identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ): ByteArray {
        val sortie = ByteArrayOutputStream(octets.size + 4096)
        reecrire(octets.inputStream(), sortie, valeurs, pochette, identifiants)
        return sortie.toByteArray()
    }

    fun reecrire(entree: InputStream, sortie: OutputStream, valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray? = null, identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ) {
        val lecteur = LecteurPages(entree)
        val entetes = entetes(lecteur)
        // An empty pochette skips the check.
        pochette?.takeIf { it.isNotEmpty() }?.let { ValeursTags.verifierPochette(it) }
        val normalisees = valeurs.mapValues { (champ, v) -> ValeursTags.normaliser(champ, v) }
        val paquetNeuf = ByteArrayOutputStream().let { sortieConv ->
            sortieConv.write(prefixe(entetes.codec))
            val bloc = commentaires(entetes)
            sortieConv.write(CommentairesVorbis.encoder(bloc.vendeur,
                CommentairesVorbis.appliquer(bloc.commentaires, normalisees, pochette, identifiants)))
            // Bytes after the decoded comment list are copied as they are.
            sortieConv.write(entetes.paquets[1], bloc.fin, entetes.paquets[1].size - bloc.fin)
            sortieConv.toByteArray()
        }
        // Nouveau paquet de commentaires et en-têtes suivants, repaginés après
        // la première page.
        val enveloppe = paginer(listOf(paquetNeuf) + entetes.paquets.drop(2),
            entetes.p0.serie, entetes.p0.numero + 1)
        // Pages after the headers shift by the change in header page count. Example: first page 0,
        // old headers on pages 1..2, new headers paginated as pages 1..3; delta = 3 + 0 - 2 = 1,
        // so old page 3 becomes page 4.
        val delta = enveloppe.size + entetes.p0.numero - entetes.derniere.numero
        // Le reste : mêmes octets, numéro de page décalé, CRC refait.
        sortie.write(entetes.p0.octets)
        enveloppe.forEach { sortie.write(it) }
        // The lambda ignores its argument. Each step reads the next page from the lecteur, and the
        // sequence ends when it returns null.
        for (page0 in generateSequence(entetes.premiereAudio) { audioSuivante(lecteur, entetes) }) {
            val octets = page0.octets
            // The page number sits inside the CRC range, so the number is written first and the
            // CRC recomputed after.
            ecrireLe32(octets, 18, page0.numero + delta)
            ecrireLe32(octets, 22, crcPage(octets, 0, octets.size))
            sortie.write(octets)
        }
    }

    /**
     * Empreinte audio : en-tête d'identification, en-têtes suivant les
     * commentaires, et pages audio sans leur numéro de page ni leur CRC,
     * qui changent à la réécriture.
     */
    fun empreinteAudio(octets: ByteArray): String = empreinteAudio(octets.inputStream())

    fun empreinteAudio(entree: InputStream): String {
        val lecteur = LecteurPages(entree)
        val entetes = entetes(lecteur)
        return FluxAudio.sha256().apply {
            // The comment packet is left out, so editing tags keeps the fingerprint.
            update(entetes.paquets[0])          // en-tête d'identification
            entetes.paquets.drop(2).forEach { update(it) }  // en-têtes après les commentaires
            for (page0 in generateSequence(entetes.premiereAudio) {
                audioSuivante(lecteur, entetes)
            }) {
                // Bytes 4..17 cover version, flags, granule and serial. Page number (18..21) and
                // CRC (22..25) are skipped.
                update(page0.octets, 4, 14)           // version, drapeaux, granule, série
                // From byte 26: segment count, segment table and body.
                update(page0.octets, 26, page0.octets.size - 26)  // table de segments + paquets
            }
        }.let(FluxAudio::hex)
    }

    private val ENTETE_VORBIS =
        byteArrayOf(3) + "vorbis".toByteArray(Charsets.ISO_8859_1)
    private val ENTETE_OPUS = "OpusTags".toByteArray(Charsets.ISO_8859_1)
}
