package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream

/**
 * Métadonnées du conteneur M4A, atomes sous `moov/udta/meta/ilst`.
 *
 * Un atome = un conteneur portant une boîte `data` (type, locale, charge) :
 *  - `©nam` titre, `©ART` artiste, `aART` artiste d'album, `©alb` album,
 *    `©day` année, `©gen` genre ;
 *  - `trkn`/`disk` : 2 octets nuls, numéro et total sur 16 bits
 *    (2 octets nuls de plus pour `trkn`) ;
 *  - `tmpo` : entier sur 16 bits ; `cprt` licence ;
 *  - `covr` : pochette (charge = image brute, `data` de type 13 JPEG / 14 PNG) ;
 *  - `----` : atome libre ; `ALBUMYEAR` porte l'année d'album.
 *
 * Décodage volontairement tolérant : un atome qui ne se décode pas est laissé
 * tel quel et ignoré. L'écriture ne réécrit que les atomes modifiés : tout le
 * reste passe octet pour octet.
 */
object Mp4Ilst {

    /** Atomes gérés : champ de l'app → code de boîte. */
    val ATOMES = mapOf(
        ChampTag.TITRE to "©nam",
        ChampTag.ARTISTE to "©ART",
        ChampTag.ARTISTE_ALBUM to "aART",
        ChampTag.ALBUM to "©alb",
        ChampTag.ANNEE to "©day",
        ChampTag.PISTE to "trkn",
        ChampTag.DISQUE to "disk",
        ChampTag.GENRE to "©gen",
        ChampTag.BPM to "tmpo",
        ChampTag.LICENCE to "cprt",
    )

    private const val GENRE_NUMERO = "gnre"

    const val POCHETTE = "covr"

    /** L'atome `data` d'un conteneur, ou null s'il n'en a pas. */
    private fun data(fichier: ByteArray, boite: Mp4Boites.Boite): Mp4Boites.Boite? =
        runCatching { Mp4Boites.filles(fichier, boite.contenu, boite.fin) }
            .getOrNull()?.firstOrNull { it.type == "data" && it.fin - it.contenu >= 8 }

    /** Les champs décodés des atomes de l'ilst. */
    fun champs(fichier: ByteArray, debut: Int, fin: Int): ChampsTags {
        // If an atom appears twice, the last decoded one wins.
        val valeurs = mutableMapOf<ChampTag, Any?>()
        val parType = ATOMES.entries.associate { (champ, code) -> code to champ }
        for (boite in Mp4Boites.filles(fichier, debut, fin)) {
            // An atom with no usable `data` box is ignored.
            val donnees = data(fichier, boite) ?: continue
            val octets = fichier
            val charge = donnees.contenu
            // Skips the 4-byte type and the 4-byte locale of `data`; `data()` keeps only boxes
            // with at least these 8 bytes.
            val valeur = charge + 8
            val champ = parType[boite.type]
            if (champ == null) {
                // ----: l'année d'album n'a pas d'atome dédié.
                if (boite.type == "----") {
                    val nom = runCatching {
                        Mp4Identifiants.nomLibre(fichier, boite.contenu, boite.fin)
                    }.getOrNull()
                    // A null name (unreadable atom) never matches.
                    if (nom.equals("ALBUMYEAR", ignoreCase = true)) {
                        valeurs[ChampTag.ANNEE_ALBUM] = texte(octets, valeur, donnees)
                    }
                }
                continue
            }
            when (champ) {
                ChampTag.PISTE, ChampTag.DISQUE ->
                    numero(donnees, valeur, fichier)?.let { valeurs[champ] = it }
                // A BPM of zero or below is treated as absent.
                ChampTag.BPM ->
                    entier(donnees, valeur, fichier)?.takeIf { it > 0 }
                        ?.let { valeurs[champ] = it }
                else -> valeurs[champ] = texte(octets, valeur, donnees)
            }
        }
        return ChampsTags.tolerant(valeurs)
    }

    /** 2 octets ignorés, puis numéro et total sur 16 bits ; null si le numéro est nul,
     * « n » seul si le total n'est pas donné. */
    private fun numero(boite: Mp4Boites.Boite, valeur: Int, octets: ByteArray): String? {
        val longueur = boite.fin - valeur
        // Needs bytes 2 to 5. For example, charge `00 00 00 03 00 0C` gives "3/12", and `00 00 00
        // 03 00 00` gives "3".
        if (longueur < 6) return null
        val numero =
            ((octets[valeur + 2].toInt() and 0xFF) shl 8) or (octets[valeur + 3].toInt() and 0xFF)
        val total =
            ((octets[valeur + 4].toInt() and 0xFF) shl 8) or (octets[valeur + 5].toInt() and 0xFF)
        return when {
            numero == 0 -> null
            total > 0 -> "$numero/$total"
            else -> "$numero"
        }
    }

    /** Entier selon la largeur de la charge (8, 16 ou 32 bits). */
    private fun entier(boite: Mp4Boites.Boite, valeur: Int, octets: ByteArray): Int? {
        val longueur = boite.fin - valeur
        // Any other width, such as 3 bytes, yields null and the BPM is skipped.
        return when (longueur) {
            1 -> octets[valeur].toInt() and 0xFF
            2 -> ((octets[valeur].toInt() and 0xFF) shl 8) or
                (octets[valeur + 1].toInt() and 0xFF)
            4 -> Mp4Boites.u32(octets, valeur).toInt()
            else -> null
        }
    }

    private fun texte(octets: ByteArray, valeur: Int, boite: Mp4Boites.Boite): String =
        String(octets, valeur, boite.fin - valeur, Charsets.UTF_8)

    /** Les octets d'image de la pochette, ou null s'il n'y en a pas. */
    fun pochette(fichier: ByteArray, debut: Int, fin: Int): ByteArray? {
        // Only the first `covr` is read.
        val covr = Mp4Boites.filles(fichier, debut, fin).firstOrNull { it.type == "covr" }
            ?: return null
        val donnees = data(fichier, covr) ?: return null
        // Skips type and locale; an image with no bytes counts as no cover.
        return fichier.copyOfRange(donnees.contenu + 8, donnees.fin).takeIf { it.isNotEmpty() }
    }

    // --- Sérialisation ---

    /** Une boîte `data` : type sur 32 bits (1 = UTF-8, 13 = JPEG, 14 = PNG, 21 = BPM),
     * locale nulle (4 octets) puis la charge. */
    private fun data(type: Int, valeur: ByteArray): ByteArray =
        Mp4Boites.boite("data", Mp4Boites.be32(type.toLong()) + ByteArray(4) + valeur)

    /** Un numéro, un total ou un BPM dans un champ 16 bits non signé. */
    private fun u16(n: Int, quoi: String): ByteArray {
        // Negative values are refused too; 70000 throws.
        if (n !in 0..0xFFFF) throw ErreurTags("M4A : $quoi trop grand ($n)")
        // Big-endian: 300 gives `01 2C`.
        return byteArrayOf((n shr 8).toByte(), n.toByte())
    }

    /** L'atome d'une valeur validée. */
    fun atome(c: ChampTag, v: Any): ByteArray {
        // Any field outside `ATOMES`, such as `ANNEE_ALBUM`, throws here.
        val code = ATOMES[c] ?: throw ErreurTags("M4A : champ ${c.libelle} non pris en charge")
        val charge = when (c) {
            ChampTag.PISTE, ChampTag.DISQUE -> {
                val (numero, total) = ValeursTags.numero(v)
                    ?: throw ErreurTags("${c.libelle.lowercase()} invalide : $v")
                val labelC = c.libelle.lowercase()
                // 2 zero bytes, number and total; `trkn` adds 2 more zero bytes (8 bytes in all),
                // and `disk` stays at 6.
                val p = ByteArray(2) + u16(numero, labelC) + u16(total ?: 0, labelC)
                data(0, if (c == ChampTag.PISTE) p + ByteArray(2) else p)
            }
            // Type 21 with a 16-bit charge, so a BPM above 65535 throws.
            ChampTag.BPM -> data(21, u16((v as Number).toInt(), "BPM"))
            else -> data(1, v.toString().toByteArray(Charsets.UTF_8))
        }
        return Mp4Boites.boite(code, charge)
    }

    /** L'atome `covr` d'une pochette (JPEG ou PNG seulement — ce que lisent
     * vraiment les lecteurs). */
    fun atomePochette(image: ByteArray): ByteArray {
        ValeursTags.verifierPochette(image)
        val type = when (ValeursTags.typeImage(image)) {
            "image/jpeg" -> 13
            "image/png" -> 14
            else -> throw ErreurTags(
                "M4A : pochette JPEG ou PNG seulement " +
                    "(WebP ou GIF non lus par les lecteurs)",
            )
        }
        return Mp4Boites.boite("covr", data(type, image))
    }

    /** Clé d'un atome pour le remplacement : son type, ou `----:` + nom en minuscules
     * (« ? » s'il est illisible) pour un atome libre. */
    private fun cle(fichier: ByteArray, b: Mp4Boites.Boite): String {
        if (b.type != "----") return b.type
        val nom = runCatching {
            Mp4Identifiants.nomLibre(fichier, b.contenu, b.fin)
        }.getOrNull()?.lowercase() ?: "?"
        return "----:$nom"
    }

    /**
     * Ce qu'une sauvegarde dit écrire dans l'ilst. Dans `valeurs`, un champ présent
     * avec la valeur null est retiré ; un champ absent est laissé tel quel. Les
     * conteneurs que personne n'a touchés ne sont pas réécrits : de bête passage
     * octet pour octet.
     */
    class Modifs(
        val valeurs: Map<ChampTag, Any?> = emptyMap(),
        /** null = inchangée ; vide = pochette retirée */
        val pochette: ByteArray? = null,
        /** Atomes libres par nom. */
        val libres: Map<String, List<String>?> = emptyMap(),
    )

    /**
     * Le nouveau contenu de l'ilst : les atomes ajustés sont remplacés là où ils
     * étaient ; un atome vidé est retiré sans laisser de trou ; un atome nouveau
     * est ajouté en fin de liste. Le reste passe octet pour octet.
     */
    fun contenu(fichier: ByteArray?, debut: Int, fin: Int, m: Modifs): ByteArray {
        val ajuste = mutableMapOf<String, ByteArray?>() // clé → atome neuf (ou null = retirer)
        for ((c, v) in m.valeurs) {
            // `ANNEE_ALBUM` has no entry in `ATOMES` and would throw on the next line.
            if (c == ChampTag.ANNEE_ALBUM) continue // portée par un atome ----
            val cleAtome = ATOMES[c] ?: throw ErreurTags("M4A : champ ${c.libelle} non pris en charge")
            ajuste[cleAtome] = v?.let { atome(c, it) }
        }
        // L'année d'album passe par un atome libre ; chaque libre est une clé à
        // part entière ("----:nom") gérée comme n'importe quel atome.
        val libresFinaux = m.libres.toMutableMap<String, List<String>?>()
        if (m.valeurs.containsKey(ChampTag.ANNEE_ALBUM)) {
            // Overrides any `ALBUMYEAR` entry from `libres`; a null year removes the atom.
            libresFinaux["ALBUMYEAR"] = m.valeurs[ChampTag.ANNEE_ALBUM]?.let { listOf(it.toString()) }
        }
        for ((nom, valeurs) in libresFinaux) {
            // Lowercased like `cle`, so a free atom is replaced whatever the case of its name in
            // the file.
            val cleLibre = "----:${nom.lowercase()}"
            ajuste[cleLibre] = valeurs?.let { Mp4Identifiants.atomeLibre(nom, it) }
        }
        m.pochette?.let {
            // An empty array means removal: `covr` maps to null.
            val image = it.takeIf { img -> img.isNotEmpty() }
            ajuste["covr"] = image?.let { data -> atomePochette(data) }
        }

        val genreRecu = ChampTag.GENRE in m.valeurs
        val a = ByteArrayOutputStream()
        val rempl = HashSet<String>()
        /**
         * With no file there is nothing to pass through, so the result holds only the new atoms.
         */
        for (boite in if (fichier != null) Mp4Boites.filles(fichier, debut, fin)
            else emptyList()) {
            // The list is empty when `fichier` is null, so `!!` is only reached with a file.
            val k = cle(fichier!!, boite)
            when {
                // Only the first atom with a given key receives the new atom; any later duplicate
                // of that key is dropped, and a null entry removes every copy.
                k in ajuste -> {
                    if (rempl.add(k)) ajuste[k]?.let { atome -> a.write(atome) }
                }
                // Once the genre is being set or cleared, the numeric `gnre` atom is dropped too,
                // so it cannot sit beside the new `©gen`.
                genreRecu && boite.type == GENRE_NUMERO -> Unit // ancien genre numérique : abandonné
                else -> a.write(boite.octets(fichier))
            }
        }
        // Atomes neufs (champ absent du fichier, année d'album ou pochette ajoutée).
        for ((k, atome) in ajuste) if (k !in rempl && atome != null) a.write(atome)
        return a.toByteArray()
    }
}
