package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream

// Étiquettes **FLAC** : commentaires Vorbis (CLES) et blocs PICTURE (type d'image préservé).
// La réécriture reprend la place occupée par les métadonnées existantes quand elle suffit
// (le padding final est ajusté en conséquence), sinon un padding de REMPLISSAGE octets est ajouté.
object FlacVorbis {

    private const val STREAMINFO = 0
    private const val PADDING = 1
    private const val VORBIS_COMMENT = 4
    private const val PICTURE = 6
    private val BLOC_MAX = 0xFFFFFF
    const val REMPLISSAGE = 1024

    /** Clés Vorbis des champs (fournies par CommentairesVorbis). */
    val CLES: Map<ChampTag, String> get() = CommentairesVorbis.CLES

    /** (type, octets) d'un bloc. */
    class Bloc(val type: Int, val donnees: ByteArray) {}

    /**
     * Each header is one byte (bit 7 marks the last block, the low 7 bits give the type) followed
     * by a 24-bit big-endian length. Returns the blocks and the offset of the first audio byte.
     */
    fun blocs(o: ByteArray): Pair<List<Bloc>, Int> {
        // At least 8 bytes are needed: the magic word plus one block header.
        if (o.size < 8 || String(o, 0, 4, Charsets.ISO_8859_1) != "fLaC") {
            throw ErreurTags("FLAC illisible : en-tête « fLaC » absent")
        }
        val blocs = mutableListOf<Bloc>()
        var i = 4
        while (true) {
            if (i + 4 > o.size) throw ErreurTags("FLAC illisible : métadonnées tronquées")
            val t = o[i].toInt() and 0xFF
            val taille = ((o[i + 1].toInt() and 0xFF) shl 16) or ((o[i + 2].toInt() and 0xFF) shl 8) or (o[i + 3].toInt() and 0xFF)
            val fin = i + 4 + taille
            if (fin > o.size) throw ErreurTags("FLAC illisible : bloc trop long")
            blocs.add(Bloc(t and 127, o.copyOfRange(i + 4, fin)))
            i = fin
            // The loop stops only on the last-block flag. Without that flag, parsing runs on until
            // the truncation error.
            if (t and 128 != 0) break
        }
        // Calling first() cannot fail, because the loop adds a block before it can exit normally.
        if (blocs.first().type != STREAMINFO) throw ErreurTags("FLAC illisible : STREAMINFO absent")
        return Pair(blocs, i)
    }

    /** Offset du premier octet **audio** (juste après le dernier bloc). */
    fun debutAudio(o: ByteArray): Int = blocs(o).second

    fun commentaires(d: ByteArray): Pair<String?, List<String>> {
        val v = CommentairesVorbis.decoder(d, 0, "FLAC")
        return Pair(v.vendeur, v.commentaires)
    }

    /** (type d'image FLAC, données) d'un bloc PICTURE, ou null. */
    fun image(d: ByteArray): Pair<Int, ByteArray>? {
        // Any read past the end raises IndexOutOfBoundsException, so a malformed PICTURE yields
        // null rather than an error.
        return try {
            var i = 4
            val type = rbe(d, 0)
            i += 4 + rbe(d, i)        // chaîne MIME
            i += 4 + rbe(d, i)        // description
            i += 16                   // largeur, hauteur, profondeur, index de couleurs
            val taille = rbe(d, i)
            i += 4
            // A length with the top bit set reads as negative and is rejected here.
            if (taille < 0 || i + taille > d.size) null else Pair(type, d.copyOfRange(i, i + taille))
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    private fun rbe(o: ByteArray, i: Int): Int =
        ((o[i].toInt() and 0xFF) shl 24) or ((o[i + 1].toInt() and 0xFF) shl 16) or
            ((o[i + 2].toInt() and 0xFF) shl 8) or (o[i + 3].toInt() and 0xFF)

    private fun wbe(n: Int): ByteArray = byteArrayOf(
        (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte(),
    )

    /**
     * Builds picture type 3 with an empty description and zeroed dimensions. A 1000-byte JPEG
     * gives 4+4+10+4+16+4+1000 = 1042 bytes.
     */
    fun blocImage(image: ByteArray): ByteArray {
        val mime = (ValeursTags.typeImage(image) ?: "image/jpeg").toByteArray(Charsets.ISO_8859_1)
        return wbe(3) + wbe(mime.size) + mime + wbe(0) + ByteArray(16) + wbe(image.size) + image
    }

    // ---- lecture ----------------------------------------------------------------------------

    fun lire(o: ByteArray): LectureTags {
        val (blocs, _) = blocs(o)
        val comm = blocs.firstOrNull { it.type == VORBIS_COMMENT }?.let { commentaires(it.donnees).second }
            ?: emptyList()
        val imgs = blocs.filter { it.type == PICTURE }.mapNotNull { image(it.donnees) }
        val valeurs = CommentairesVorbis.champs(comm)
        // Prefers a type-3 picture, otherwise the first readable one.
        val pochette = (imgs.firstOrNull { it.first == 3 } ?: imgs.firstOrNull())?.second
        return LectureTags(valeurs, pochette, "FLAC", CommentairesVorbis.identifiants(comm))
    }

    // ---- réécriture -------------------------------------------------------------------------
    // Tous les commentaires Vorbis sont réécrits ; les blocs PICTURE existants ne sont
    // remplacés que si une pochette est fournie.
    fun reecrire(o: ByteArray, valeurs: Map<ChampTag, Any?>, pochette: ByteArray? = null,
                 identifiants: Map<Identifiant, List<String>?> = emptyMap()): ByteArray {
        val (blocs, debutAudio) = blocs(o)
        // An empty cover skips verification, yet still removes the existing PICTURE blocks below
        // without adding one.
        if (pochette != null && pochette.isNotEmpty()) ValeursTags.verifierPochette(pochette)

        // Nouveau bloc VORBIS_COMMENT (vendeur d'origine préservé).
        val normalisees = valeurs.mapValues { ValeursTags.normaliser(it.key, it.value) }
        val existant = blocs.firstOrNull { it.type == VORBIS_COMMENT }?.let { commentaires(it.donnees) }
        val commentaires = CommentairesVorbis.appliquer(existant?.second ?: emptyList(),
            normalisees, identifiants = identifiants)
        val nouveauComm = CommentairesVorbis.encoder(existant?.first ?: "ace-radios", commentaires)

        val out = mutableListOf<Bloc>()
        var commFait = false
        for (b in blocs) {
            when {
                // Existing padding is dropped; a single recomputed padding block is appended at
                // the end.
                b.type == PADDING -> {}
                // Any later VORBIS_COMMENT blocks are dropped.
                b.type == VORBIS_COMMENT -> if (!commFait) {   // 1er bloc seulement
                    out.add(Bloc(VORBIS_COMMENT, nouveauComm))
                    commFait = true
                }
                b.type == PICTURE && pochette != null -> {}    // remplacée par la pochette fournie
                else -> out.add(b)
            }
        }
        // Index 1 places it right after STREAMINFO, which blocs() guarantees is first.
        if (!commFait) out.add(1, Bloc(VORBIS_COMMENT, nouveauComm))
        if (pochette != null && pochette.isNotEmpty()) out.add(Bloc(PICTURE, blocImage(pochette)))

        // Padding final calé sur la place existante (taille constante quand c'est possible).
        val cible = debutAudio - 4
        val utilise = out.sumOf { it.donnees.size + 4 }
        val reste = cible - utilise
        val charge = if (reste >= 4) reste - 4 else REMPLISSAGE
        out.add(Bloc(PADDING, ByteArray(charge)))

        val buf = ByteArrayOutputStream(o.size + REMPLISSAGE)
        buf.write("fLaC".toByteArray(Charsets.ISO_8859_1))
        for ((i, b) in out.withIndex()) {
            // The length field holds only 24 bits.
            if (b.donnees.size > BLOC_MAX) throw ErreurTags("bloc FLAC trop grand")
            // En-tête : drapeau « dernier bloc » et type, puis la longueur sur 24 bits
            // en big-endian (trois octets).
            val longueur = b.donnees.size
            // Only the final block, always the padding, carries the last-block flag.
            val drapeau = if (i == out.lastIndex) 0x80 else 0x00
            buf.write(drapeau or b.type)
            buf.write(longueur ushr 16); buf.write(longueur ushr 8); buf.write(longueur)
            buf.write(b.donnees)
        }
        // Audio bytes are copied unchanged from the original offset.
        buf.write(o, debutAudio, o.size - debutAudio)
        return buf.toByteArray()
    }
}
