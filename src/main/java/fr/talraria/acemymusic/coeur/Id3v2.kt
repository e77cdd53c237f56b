package fr.talraria.acemymusic.coeur

import java.io.IOException

/** Lecture et écriture d'étiquettes ID3v2.3 et ID3v2.4.
 *
 * Lecture tolérante ; réécriture vers la version d'origine du fichier, en préservant les cadres non remplacés.
 * Le remplissage existant est réutilisé si les cadres y tiennent. L'année de l'album est portée par un cadre texte
 * utilisateur de description [ALBUMYEAR]. Les identifiants MusicBrainz sont écrits en cadres texte utilisateur,
 * et en `UFID` pour l'enregistrement. */
object Id3v2 {

    /** Description du cadre texte utilisateur portant l'année de l'album. */
    const val ALBUMYEAR = "ALBUMYEAR"

    /** Identifiant de propriétaire des cadres UFID portant l'identifiant d'enregistrement MusicBrainz. */
    const val UFID_MUSICBRAINZ = "http://musicbrainz.org"

    val CADRES = mapOf(
        ChampTag.TITRE to "", ChampTag.ARTISTE to "", ChampTag.ARTISTE_ALBUM to "",
        ChampTag.ALBUM to "TALB", ChampTag.ANNEE to "",
        ChampTag.PISTE to "", ChampTag.DISQUE to "TPOS", ChampTag.GENRE to "TCON", ChampTag.BPM to "",
        ChampTag.LICENCE to "TCOP",
    )

    private val ID_CADRE = Regex("")
    private fun u8(o: ByteArray, i: Int) = o[i].toInt() and 0xFF

    /** Un cadre ID3v2 brut : identifiant, drapeaux, corps (encodage non décodé). */
    class Cadre(val id: String, val drapeaux: Int, val corps: ByteArray)
    /** Étiquette ID3v2 décomposée : version majeure, cadres, taille totale de l'étiquette (en-tête compris). */
    class Etiquette(val version: Int, val cadres: List<Cadre>, val taille: Int)

    /** Entier codé en représentation synchrosafe (7 bits utiles par octet). */
    private fun syncsafe(o: ByteArray, i: Int): Int? {
        for (n in 0..3) if (u8(o, i + n) >= 0x80) return null
        return (u8(o, i) shl 21) or (u8(o, i + 1) shl 14) or (u8(o, i + 2) shl 7) or u8(o, i + 3)
    }

    /** Entier32 non synchrosafe (plage signée), pour les tailles v2.3. */
    private fun entier32(o: ByteArray, i: Int) =
        (u8(o, i) shl 24) or (u8(o, i + 1) shl 16) or (u8(o, i + 2) shl 8) or u8(o, i + 3)

    private fun aEntete(o: ByteArray) =
        o.size >= 10 && o[0] == 'I'.code.toByte() && o[1] == 'D'.code.toByte() && o[2] == '3'.code.toByte()

    /** Offset où commence la trame audio : après l'étiquette ID3v2 si elle est en tête du fichier. */
    fun debutAudio(o: ByteArray): Int {
        if (!aEntete(o)) return 0
        val corps = syncsafe(o, 6) ?: return 0
        var debut = 10 + corps
        if (u8(o, 3) == 4 && (u8(o, 5) and 0x10) != 0) debut += 10 // pied ID3v2 (v2.4)
        return debut
    }

    /** Offset où finit la trame audio : avant un éventuel tag ID3v1 (`TAG`) en pied de fichier. */
    fun finAudio(o: ByteArray): Int {
        var fin = o.size
        if (fin >= 128 && o[fin - 128] == 'T'.code.toByte() &&
            o[fin - 127] == 'A'.code.toByte() && o[fin - 126] == 'G'.code.toByte()) fin -= 128
        return fin
    }

    /** Supprime la « non synchronisation » (`FF 00` → `FF`). */
    private fun resynchroniser(o: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream(o.size)
        var i = 0
        while (i < o.size) {
            out.write(o[i].toInt())
            if (u8(o, i) == 0xFF && i + 1 < o.size && o[i + 1].toInt() == 0) i++
            i++
        }
        return out.toByteArray()
    }

    /** Extrait les cadres de l'étiquette ID3v2, ou null si le fichier n'en a pas. Version non supportée → ErreurTags. */
    @Throws(ErreurTags::class, IOException::class)
    fun analyser(o: ByteArray): Etiquette? {
        if (!aEntete(o)) return null
        val version = u8(o, 3)
        if (version != 3 && version != 4) throw ErreurTags("$version : lecture seule")
        val drapeaux = u8(o, 5)
        val taille = syncsafe(o, 6) ?: throw ErreurTags("étiquette ID3 illisible : taille invalide")
        val total = 10 + taille
        if (total > o.size) throw ErreurTags("étiquette ID3 illisible : plus longue que le fichier")
        var corps = o.copyOfRange(10, total)
        if (version == 3 && drapeaux and 0x80 != 0) corps = resynchroniser(corps) // non synchronisation globale
        var pos = 0
        if (drapeaux and 0x40 != 0) { // en-tête étendu à sauter
            if (corps.size < 4) throw ErreurTags("étiquette ID3 illisible : en-tête étendu")
            val taille = if (version == 3) entier32(corps, 0) + 4 else syncsafe(corps, 0)
            if (taille == null || taille < 0 || taille > corps.size) throw ErreurTags("étiquette ID3 illisible : en-tête étendu")
            pos = taille
        }
        val cadres = ArrayList<Cadre>()
        // Un cadre occupe au moins 10 octets : tout reste plus court est un remplissage de fin.
        while (pos + 10 <= corps.size) {
            if (corps[pos].toInt() == 0) break
            val id = String(corps, pos, 4, Charsets.ISO_8859_1)
            if (!id.matches(ID_CADRE)) throw ErreurTags("étiquette ID3 illisible : cadre « ${id.filter { it in ' '..'~' }}")
            val taille = if (version == 4) syncsafe(corps, pos + 4) ?: throw ErreurTags("étiquette ID3 illisible : taille du cadre $id")
                else entier32(corps, pos + 4)
            if (taille < 0 || pos + 10 + taille > corps.size) throw ErreurTags("étiquette ID3 illisible : cadre $id trop long")
            val drapeaux = (u8(corps, pos + 8) shl 8) or u8(corps, pos + 9)
            cadres.add(Cadre(id, drapeaux, corps.copyOfRange(pos + 10, pos + 10 + taille)))
            pos += 10 + taille
        }
        return Etiquette(version, cadres, debutAudio(o))
    }

    /** Décode le corps d'un cadre selon ses drapeaux (v2.3 compressé/chiffré → illisible ; v2.4 : dé-syncho,
     * indicateur de longueur). Null si le cadre n'est pas lisible. */
    private fun corps(c: Cadre, version: Int): ByteArray? {
        var b = c.corps
        val d = c.drapeaux
        if (version == 4) {
            if (d and 0x0C != 0) return null // compressé (bit 3) ou chiffré (bit 2) : non décodable
            var debut = 0
            if (d and 0x40 != 0) debut++ // groupement : octet à ignorer
            if (d and 0x01 != 0) debut += 4 // indicateur de longueur non synchrosafe
            if (debut > b.size) return null
            b = b.copyOfRange(debut, b.size)
            if (d and 0x02 != 0) b = resynchroniser(b) // non synchronisation
        } else {
            if (d and 0xC0 != 0) return null // compression (0x80, taille décompressée en en-tête) ou chiffrement
            if (d and 0x20 != 0) { // groupement en v2.3 : un octet à ignorer
                if (b.isEmpty()) return null
                b = b.copyOfRange(1, b.size)
            }
        }
        return b
    }

    private fun decoder(enc: Int, b: ByteArray): String = when (enc) {
        0 -> String(b, Charsets.ISO_8859_1)
        1 -> when { // UTF-16 avec BOM
            b.size >= 2 && u8(b, 0) == 0xFF && u8(b, 1) == 0xFE -> String(b, 2, b.size - 2, Charsets.UTF_16LE)
            b.size >= 2 && u8(b, 0) == 0xFE && u8(b, 1) == 0xFF -> String(b, 2, b.size - 2, Charsets.UTF_16BE)
            else -> String(b, Charsets.UTF_16LE)
        }
        2 -> String(b, Charsets.UTF_16BE) // UTF-16 sans BOM : big-endian par définition
        else -> String(b, Charsets.UTF_8)
    }

    /** Fin d'une chaîne à partir de [debut] : pour UTF-16, sur l'unité 16 bits alignée sur les paires. */
    private fun terminateur(enc: Int, b: ByteArray, debut: Int): Int {
        if (enc != 1 && enc != 2) { var k = debut; while (k < b.size) { if (b[k].toInt() == 0) return k; k++ }; return b.size }
        // UTF-16 : la chaîne s'arrête à la première paire nulle alignée sur les unités 16 bits.
        var i = debut
        while (i + 1 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0) return i
            i += 2
        }
        return b.size
    }

    /** Texte d'un cadre (premier texte s'il y en a plusieurs), ou null si illisible/absent. */
    fun texte(c: Cadre, version: Int): String? {
        val b = corps(c, version) ?: return null
        if (b.isEmpty()) return null
        val enc = u8(b, 0)
        if (enc > 3) return null // encodage inconnu
        return decoder(enc, b.copyOfRange(1, terminateur(enc, b, 1)))
    }

    /** Image embarquée (type d'image, données) d'un cadre APIC, ou null si illisible/absente. */
    fun image(c: Cadre, version: Int): Pair<Int, ByteArray>? {
        val b = corps(c, version) ?: return null
        if (b.size < 4) return null
        val enc = u8(b, 0)
        if (enc > 3) return null
        var p = terminateur(0, b, 1) + 1 // type MIME : chaîne Latin-1 terminée par 0
        if (p + 1 > b.size) return null
        val type = u8(b, p); p++
        p = terminateur(enc, b, p) + // légende : chaîne dans l'encodage du cadre, terminée par son zéro
            (if (enc == 1 || enc == 2) 2 else 1)
        if (p > b.size) return null
        return type to b.copyOfRange(p, b.size)
    }

    /** Tags d'un fichier ID3, éventuellement sans la pochette, ou null si absent. Tolérante : sauve ce qui se lit.
     * [LectureTags.identifiants] sont les identifiants MusicBrainz des cadres texte utilisateur et des UFID
     * d'enregistrement. */
    @Throws(ErreurTags::class, IOException::class)
    fun lire(o: ByteArray, pochette: Boolean = true): LectureTags? {
        val etiquette = analyser(o) ?: return null
        val valeurs = mutableMapOf<ChampTag, String>()
        for ((champ, id) in CADRES) {
            // Année : repli sur le cadre TYER si le premier cadre est absent ou illisible.
            val ids = if (champ == ChampTag.ANNEE) listOf(id, "TYER") else listOf(id)
            for (i in ids) {
                val trouve = etiquette.cadres.firstOrNull { it.id == i }
                    ?.let { texte(it, etiquette.version) } ?: continue
                valeurs[champ] = trouve
                break
            }
        }
        // Année de l'album : cadre texte utilisateur de description [ALBUMYEAR].
        etiquette.cadres.asSequence()
            .mapNotNull { runCatching { txxx(it, etiquette.version) }.getOrNull() }
            .firstOrNull { (desc, _) -> desc.equals(ALBUMYEAR, ignoreCase = true) }
            ?.let { (_, valeur) -> valeurs[ChampTag.ANNEE_ALBUM] = valeur.substringBefore('\u0000') }
        val couverture = if (!pochette) null else etiquette.cadres.filter { it.id == "APIC" }
            .mapNotNull { image(it, etiquette.version) }
            .let { it.firstOrNull { p -> p.first == 3 } ?: it.firstOrNull() } // préférer « front cover »
        return LectureTags(ChampsTags.tolerant(valeurs), couverture?.second, "${etiquette.version}", identifiants(etiquette))
    }

    /** Paires (description, valeur) des cadres texte utilisateur d'un fichier ID3. La description est passée en
     * minuscules. Vide si l'étiquette est illisible ou absente. */
    fun textesTxxx(o: ByteArray): Map<String, String> {
        val etiquette = runCatching { analyser(o) }.getOrNull() ?: return emptyMap()
        val paires = etiquette.cadres
            .mapNotNull { runCatching { txxx(it, etiquette.version) }.getOrNull() }
        return paires.associate { (desc, valeur) -> desc.lowercase() to valeur }
    }

    private fun txxx(c: Cadre, version: Int): Pair<String, String>? {
        if (c.id != "") return null
        val b = corps(c, version) ?: return null
        if (b.isEmpty()) return null
        val enc = u8(b, 0)
        if (enc > 3) return null
        val w = if (enc == 1 || enc == 2) 2 else 1 // unité du zéro final dans l'encodage du cadre
        val sep = terminateur(enc, b, 1)
        val description = decoder(enc, b.copyOfRange(1, sep))
        var p = minOf(sep + w, b.size)
        val valeurs = ArrayList<String>()
        while (p < b.size) {
            val fin = terminateur(enc, b, p)
            valeurs.add(decoder(enc, b.copyOfRange(p, fin)))
            p = fin + w
        }
        return description.trim() to valeurs.joinToString("")
    }

    /** Identifiant d'enregistrement MusicBrainz porté par un cadre `UFID` « http://musicbrainz.org », ou null. */
    private fun ufid(c: Cadre, version: Int): String? {
        if (c.id != "UFID") return null
        val b = corps(c, version) ?: return null
        val sep = terminateur(0, b, 0)
        if (String(b, 0, sep, Charsets.ISO_8859_1) != UFID_MUSICBRAINZ) return null
        return if (sep + 1 > b.size) null else String(b, sep + 1, b.size - sep - 1, Charsets.ISO_8859_1)
    }

    /** Identifiants MusicBrainz portés par les cadres texte utilisateur et les UFID de l'étiquette. */
    fun identifiants(e: Etiquette): Identifiants {
        val txxx = e.cadres.mapNotNull { runCatching { txxx(it, e.version) }.getOrNull() }
        val trouves = Identifiant.entries.associateWith { champ ->
            var valeurs = txxx.filter { it.first.equals(champ.id3, ignoreCase = true) }
                .flatMap { IdentifiantsMusicBrainz.separer(it.second) }
            if (champ == Identifiant.MB_RECORDING) {
                valeurs = e.cadres.mapNotNull { runCatching { ufid(it, e.version) }.getOrNull() } + valeurs
            }
            valeurs
        }
        return IdentifiantsMusicBrainz.propres(trouves)
    }

    fun identifiants(o: ByteArray): Identifiants =
        runCatching { analyser(o)?.let { identifiants(it) } }.getOrNull() ?: Identifiants.VIDE

    // --- Réécriture ---

    private fun cadreTexte(id: String, v: String, version: Int): Cadre {
        // v2.4 : UTF-8 ; v2.3 : Latin-1, ou UTF-16LE si le texte le requiert.
        val corps = if (version == 4) byteArrayOf(3) + v.toByteArray(Charsets.UTF_8)
        else if (v.any { it.code > 255 }) byteArrayOf() + v.toByteArray(Charsets.UTF_16LE)
        else byteArrayOf(0) + v.toByteArray(Charsets.ISO_8859_1)
        return Cadre(id, 0, corps)
    }

    private fun cadreImage(image: ByteArray, version: Int): Cadre {
        val mime = ValeursTags.typeImage(image) ?: "image/jpeg"
        // Encodage, type MIME, puis les données de l'image.
        val corps = byteArrayOf(if (version == 4) 3 else 0) + mime.toByteArray(Charsets.ISO_8859_1) +
            byteArrayOf() + image
        return Cadre("APIC", 0, corps)
    }

    /** Cadres texte utilisateur pour les identifiants MusicBrainz (description [Identifiant.id3]), plus un cadre
     * `UFID` pour l'identifiant d'enregistrement. En v2.3, les valeurs multiples sont séparées par `/`. */
    private fun cadresIdentifiants(valeurs: Map<Identifiant, List<String>?>, version: Int): List<Cadre> = buildList {
        for ((champ, mbids) in valeurs) {
            if (mbids == null) continue
            if (champ == Identifiant.MB_RECORDING) {
                add(Cadre("UFID", 0, "${mbids.first()}".toByteArray(Charsets.ISO_8859_1)))
            }
            val valeur = mbids.joinToString(if (version == 4) "" else "/")
            add(Cadre("", 0, byteArrayOf(if (version == 4) 3 else 0) +
                (champ.id3 + "" + valeur).toByteArray(Charsets.ISO_8859_1)))
        }
    }

    /** Textes libres d'un fichier (commentaires `COMM`, adresses et cadres texte). Vide si l'étiquette est illisible
     * ou absente. */
    fun textesLibres(o: ByteArray): List<String> {
        val etiquette = runCatching { analyser(o) }.getOrNull() ?: return emptyList()
        return etiquette.cadres.mapNotNull { c ->
            runCatching { texteLibre(c, etiquette.version) }.getOrNull()?.trim()?.ifEmpty { null }
        }
    }

    private val TXXX_ORIGINE = setOf("purl", "comment", "description", "url")

    /** Texte libre porté par un cadre de commentaire, d'adresse ou texte utilisateur ; pour ce dernier, seulement si
     * sa description est dans [TXXX_ORIGINE]. */
    private fun texteLibre(c: Cadre, version: Int): String? {
        if (c.id != "" && c.id != "COMM" && c.id != "" && c.id !in ADRESSES) return null
        val b = corps(c, version) ?: return null
        if (b.isEmpty()) return null
        if (c.id in ADRESSES) return String(b, 0, terminateur(0, b, 0), Charsets.ISO_8859_1)
        val enc = u8(b, 0)
        if (enc > 3) return null
        val w = if (enc == 1 || enc == 2) 2 else 1 // unité du zéro final dans l'encodage du cadre
        val debut = if (c.id == "COMM") 4 else 1 // encodage + langue ISO-639-2 pour COMM
        if (debut > b.size) return null
        val sep = terminateur(enc, b, debut)
        val description = decoder(enc, b.copyOfRange(debut, sep))
        val texte = minOf(sep + w, b.size)
        return when {
            c.id == "" -> String(b, texte, terminateur(0, b, texte) - texte, Charsets.ISO_8859_1)
            c.id == "" ->
                if (description.trim().lowercase() in TXXX_ORIGINE) decoder(enc, b.copyOfRange(texte, terminateur(enc, b, texte)))
                else null
            else -> decoder(enc, b.copyOfRange(texte, terminateur(enc, b, texte)))
        }
    }

    private val ADRESSES = setOf("", "", "", "")

    private fun taille(n: Int, version: Int): ByteArray = if (version == 4)
        byteArrayOf()
    else
        byteArrayOf((n ushr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())

    /** Réécrit l'étiquette ID3v2 avec les [valeurs], dans la version d'origine du fichier, en préservant les autres
     * cadres. Remplace entièrement la couverture ; supprime les champs null. [identifiants] remplace aussi entièrement
     * les identifiants MusicBrainz (multi-valeurs, cf. [IdentifiantsMusicBrainz]). [pochette] null = conserver l'existant. */
    @Throws(ErreurTags::class, IOException::class)
    fun reecrire(o: ByteArray, valeurs: Map<ChampTag, Any?>, pochette: ByteArray? = null,
                 identifiants: Map<Identifiant, List<String>?> = emptyMap()): ByteArray {
        val existant = analyser(o)
        val version = existant?.version ?: 4 // nouveau fichier : écrire en v2.4
        if (pochette != null && pochette.isNotEmpty()) ValeursTags.verifierPochette(pochette)
        // Normaliser les valeurs (cf. [ValeursTags.normaliser]).
        val nouvelles = valeurs.mapValues { (c, v) -> ValeursTags.normaliser(c, v) }
        val id3sARemplacer = nouvelles.keys.flatMapTo(mutableSetOf()) {
            when (it) { ChampTag.ANNEE -> listOf("", "TYER"); ChampTag.ANNEE_ALBUM -> emptyList(); else -> listOf(CADRES.getValue(it)) } }
        if (pochette != null) id3sARemplacer.add("APIC")

        val nettoyes = IdentifiantsMusicBrainz.nettoyer(identifiants)
        val enlever = existant?.cadres?.filter {
            it.id in id3sARemplacer ||
                (nettoyes.isNotEmpty() && estIdentifiant(it, version, nettoyes.keys)) ||
                (ChampTag.ANNEE_ALBUM in nouvelles && estAnneeAlbum(it, version))
        } ?: emptyList()
        val conserves = (existant?.cadres ?: emptyList()).filter { it !in enlever }

        val surcharge = cadresIdentifiants(nettoyes, version)
        val ecrits = mutableListOf<Cadre>()
        for ((champ, v) in nouvelles) {
            if (v == null) continue
            ecrits += if (champ == ChampTag.ANNEE_ALBUM)
                Cadre("", 0, byteArrayOf(if (version == 4) 3 else 0) + "$v".toByteArray(Charsets.ISO_8859_1))
            else {
                // Année : cadre TYER en v2.3.
                val id = if (champ == ChampTag.ANNEE && version == 3) "TYER" else CADRES.getValue(champ)
                cadreTexte(id, "$v", version)
            }
        }
        if (pochette != null && pochette.isNotEmpty()) ecrits += cadreImage(pochette, version)
        ecrits += surcharge

        val corpsNouveau = java.io.ByteArrayOutputStream()
        for (c in conserves + ecrits) {
            if (version == 4 && c.corps.size >= 0x10000000) throw ErreurTags("cadre ${c.id} trop grand pour ID3v2.4")
            corpsNouveau.write(c.id.toByteArray(Charsets.ISO_8859_1))
            corpsNouveau.write(taille(c.corps.size, version))
            corpsNouveau.write(byteArrayOf(((c.drapeaux shr 8) and 0xFF).toByte(), (c.drapeaux and 0xFF).toByte()))
            corpsNouveau.write(c.corps)
        }
        val neuf = corpsNouveau.toByteArray()
        // Remplissage réutilisé si le nouveau corps tient dans l'existant ; sinon [REMPLISSAGE].
        val existantTaille = existant?.taille ?: 0
        val remplissage = if (existantTaille >= neuf.size + 10) existantTaille - 10 - neuf.size else REMPLISSAGE
        val total = neuf.size + remplissage
        if (total >= 0x10000000) throw ErreurTags("étiquette ID3 trop grande")

        return byteArrayOf() +
            taille(total, 4) + neuf + ByteArray(remplissage) + o.copyOfRange(existantTaille, o.size)
    }

    /** Cadre texte utilisateur de description [ALBUMYEAR]. */
    private fun estAnneeAlbum(c: Cadre, version: Int): Boolean =
        c.id == "" && runCatching { txxx(c, version) }.getOrNull()
            ?.first?.equals(ALBUMYEAR, ignoreCase = true) == true

    /** Cadre d'identifiant MusicBrainz à remplacer : cadre texte utilisateur dont la description est celle d'un des
     * [changes], ou UFID MusicBrainz si l'enregistrement en fait partie. */
    private fun estIdentifiant(c: Cadre, version: Int, changes: Set<Identifiant>): Boolean =
        if (c.id == "UFID") Identifiant.MB_RECORDING in changes &&
            runCatching { ufid(c, version) }.getOrNull() != null
        else runCatching { txxx(c, version) }.getOrNull()
            ?.let { (desc, _) -> changes.any { it.id3.equals(desc, ignoreCase = true) } } == true

    /** Remplissage ajouté par la réécriture quand les cadres ne tiennent plus dans l'espace existant. */
    const val REMPLISSAGE = 1024
}
