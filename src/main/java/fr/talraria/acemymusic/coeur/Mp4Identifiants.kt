/*
 * Reads and writes iTunes-style freeform "----" atoms that carry identifiers. `lireTout` descends
 * moov, udta, meta and ilst through a random-access reader. It loads only the ilst body, up to 16
 * MiB, and hands it to Mp4Ilst.champs and `identifiantsIlst`. `identifiantsIlst` matches each
 * freeform name from `nomLibre` against Identifiant.mp4 and splits and cleans the text values
 * through IdentifiantsMusicBrainz. `atomeLibre` builds the same mean, name and data layout for
 * writing.
 */
package fr.talraria.acemymusic.coeur

import java.io.ByteArrayOutputStream
import java.io.InputStream

object Mp4Identifiants {

    const val ALBUMYEAR = "ALBUMYEAR"
    /**
     * 16 MiB, that is 16,777,216 bytes.
     */
    private const val MAX_ILST = 16 * 1024 * 1024
    const val MEAN = "com.apple.iTunes"

    /** Nom d'un atome libre « ---- » dont l'espace de noms est [MEAN], sinon null. */
    fun nomLibre(o: ByteArray, debut: Int, fin: Int): String? {
        val filles = Mp4Boites.filles(o, debut, fin)
        // Texte d'un atome « full box » : on saute les 4 octets de version et drapeaux.
        fun texte(type: String): String? =
            filles.firstOrNull { it.type == type && it.fin - it.contenu >= 4 }
                ?.let { String(o, it.contenu + 4, it.fin - it.contenu - 4, Charsets.UTF_8) }
        // A missing mean atom gives null here, which never equals MEAN, so the atom is ignored.
        if (!texte("mean").equals(MEAN, ignoreCase = true)) return null
        return texte("name")?.trim()
    }

    fun identifiantsIlst(o: ByteArray, debut: Int, fin: Int): Identifiants {
        val valeurs = LinkedHashMap<Identifiant, MutableList<String>>()
        for (boite in Mp4Boites.filles(o, debut, fin)) {
            if (boite.type != "----") continue
            // A malformed child of one freeform atom skips only that atom.
            val nom = runCatching { nomLibre(o, boite.contenu, boite.fin) } .getOrNull() ?: continue
            val identifiant = Identifiant.entries.firstOrNull { it.mp4.equals(nom, ignoreCase = true) }
            if (identifiant == null) continue
            for (donnee in Mp4Boites.filles(o, boite.contenu, boite.fin)) {
                // A data body starts with a 4-byte type code and a 4-byte locale before the
                // payload, so fewer than 8 bytes carry no value.
                if (donnee.type != "data" || donnee.fin - donnee.contenu < 8) continue
                val type = Mp4Boites.u32(o, donnee.contenu)
                // Only type codes 1 and 0 are decoded as UTF-8 text; other types are skipped.
                if (type != 1L && type != 0L) continue
                // The LinkedHashMap keeps first-seen order, and repeated atoms or data entries for
                // one identifier append to the same list.
                valeurs.getOrPut(identifiant) { mutableListOf() } +=
                    IdentifiantsMusicBrainz.separer(
                        String(o, donnee.contenu + 8, donnee.fin - donnee.contenu - 8, Charsets.UTF_8)
                    )
            }
        }
        return IdentifiantsMusicBrainz.propres(valeurs)
    }

    fun identifiantsMoov(moov: ByteArray): Identifiants =
        Mp4Tags.ilst(moov)?.let { identifiantsIlst(moov, it.contenu, it.fin) } ?: Identifiants.VIDE

    fun lire(taille: Long, lire: (Long, Int) -> ByteArray): Identifiants {
        return lireTout(taille, lire).identifiants
    }

    fun lireTout(taille: Long, lire: (Long, Int) -> ByteArray): LectureTags {
        val vide = LectureTags(ChampsTags(), null, "MP4")
        return runCatching {
            val moov = Mp4Boites.fillesAleatoire(0, taille, lire)
                .firstOrNull { it.type == "moov" } ?: return vide
            val udta = Mp4Boites.fillesAleatoire(moov.contenu, moov.fin, lire)
                .firstOrNull { it.type == "udta" } ?: return vide
            val meta = Mp4Boites.fillesAleatoire(udta.contenu, udta.fin, lire)
                .firstOrNull { it.type == "meta" } ?: return vide
            // Same test as debutMeta, done on 8 bytes read from the meta body; a short read counts
            // as a full box and skips 4 bytes.
            val premier = lire(meta.contenu, 8)
            val debut = if (premier.size == 8 && Mp4Boites.type(premier, 4) == "hdlr") {
                meta.contenu
            } else {
                meta.contenu + 4
            }
            val ilst = Mp4Boites.fillesAleatoire(debut, meta.fin, lire)
                .firstOrNull { it.type == "ilst" } ?: return vide
            val taillePrecise = ilst.fin - ilst.contenu
            if (taillePrecise > MAX_ILST) {
                return vide
            }
            // The loaded array holds only the ilst body, so both parsers work on the range 0 until
            // size.
            val contenu = lire(ilst.contenu, taillePrecise.toInt())
            return LectureTags(
                Mp4Ilst.champs(contenu, 0, contenu.size),
                null,
                "MP4",
                identifiantsIlst(contenu, 0, contenu.size),
            )
        }.getOrElse { vide }
    }

    private fun pleine(type: String, contenu: ByteArray): ByteArray =
        Mp4Boites.boite(type, ByteArray(4) + contenu)

    fun atomeLibre(nom: String, valeurs: List<String>): ByteArray {
        val contenu = ByteArrayOutputStream()
        contenu.write(pleine("mean", MEAN.toByteArray(Charsets.UTF_8)))
        contenu.write(pleine("name", nom.toByteArray(Charsets.UTF_8)))
        valeurs.forEach { valeur ->
            contenu.write(Mp4Boites.boite("data", Mp4Boites.be32(1) + ByteArray(4) + valeur.toByteArray(Charsets.UTF_8)))
        }
        return Mp4Boites.boite("----", contenu.toByteArray())
    }

    fun empreinteAudio(e: InputStream): String = Mp4Tags.empreinteControle(e)
}
