package fr.talraria.acemymusic.coeur

/**
 * Décide COMMENT obtenir la pochette à écrire dans le fichier.
 *
 * Chaîne, dans l'ordre :
 * 1. Les adresses données, chacune déclinée en tailles ; pour Cover Art
 *    Archive : front-1200, puis front-500, puis l'adresse d'origine.
 * 2. La capture d'écran : seulement si AUCUNE adresse ne donne d'octets.
 * 3. Aucune : RIEN d'écrit et surtout pas autre chose.
 *
 * Pur (téléchargements et capture passent en lambdas) → testable sur
 * JVM ; l'UI affiche le message selon l'origine obtenue.
 */
object PochetteEcriture {

    /** Plus grand côté au-delà duquel la pochette est réencodée. */
    const val COTE_MAX = 1200

    /** Message commun si rien n'est intégré dans le fichier. */
    const val RIEN_ECRIT =
        "Pochette introuvable : rien n'est écrit. Choisissez-en une autre " +
            "dans l'onglet Pochette, ou réessayez plus tard."

    /** Ajout quand la pochette est manquante. */
    const val NON_ECRITE =
        "Pochette non écrite (introuvable), réessayez dans l'onglet Pochette."

    /** Pur : suffixe le message écrit par ce qu'il manque éventuellement. */
    fun message(ecrit: String, pochetteManquante: Boolean): String =
        if (!pochetteManquante) ecrit.trim()
        else listOf(ecrit.trim(), NON_ECRITE).filter { it.isNotEmpty() }.joinToString(" ")

    // https://coverartarchive.org/release(-group)/<uuid>/front(‑taille)(.jpg)
    private val CAA = Regex(
        """^(https://coverartarchive\.org/(?:release|release-group)/[0-9a-fA-F-]{36})""" +
            """/front(?:-(?:250|500|1200))?(?:\.jpg)?$""",
    )

    /** Provenance de l'image obtenue, pour le message à l'utilisateur. */
    enum class Origine {
        /** Téléchargée depuis une des tailles de la première adresse. */
        ADRESSE,

        /** Téléchargée depuis une autre adresse de la liste. */
        REPLI,

        /** Capture d'écran de la pochette en aperçu. */
        ECRAN,
    }

    class Obtenue(val octets: ByteArray, val origine: Origine)

    /**
     * Tailles candidates des adresses, dans l'ordre des adresses, sans
     * doublon ; pour Cover Art Archive, d'abord les pré-générées 1200/500,
     * puis l'adresse d'origine.
     */
    fun tailles(adresses: List<String>): List<String> {
        return adresses
            .flatMap { adresse ->
                val base = CAA.find(adresse)?.groupValues?.get(1)
                if (base != null) {
                    listOf("$base/front-1200", "$base/front-500", adresse)
                } else {
                    listOf(adresse)
                }
            }
            .distinct()
    }

    /**
     * Pur : réencoder la pochette obtenue avant l'écriture ? Oui dès
     * qu'elle n'est pas déjà un JPEG d'au plus [COTE_MAX] px de côté et
     * d'au plus 2 Mo. Les JPEG déjà sains passent inchangés.
     */
    fun aReencoder(type: String?, largeur: Int, hauteur: Int, octets: Int): Boolean =
        type != "image/jpeg" ||
            maxOf(largeur, hauteur) > COTE_MAX ||
            octets > 2_097_152

    /**
     * Télécharge, dans l'ordre de [tailles], la première adresse qui donne
     * des octets : origine ADRESSE si c'est une taille de la première
     * adresse, sinon REPLI. Seulement si AUCUNE adresse ne donne d'octets,
     * la capture de l'aperçu (ECRAN).
     * Null seulement si tout est vide : surtout pas d'image inventée.
     */
    fun obtenir(
        adresses: List<String>,
        telecharger: (String) -> ByteArray?,
        ecran: (String) -> ByteArray? = { null },
    ): Obtenue? {
        val grandes = adresses.firstOrNull()?.let { tailles(listOf(it)) }.orEmpty()
        tailles(adresses).forEach { url ->
            val octets = telecharger(url)
            if (octets != null && octets.isNotEmpty()) {
                return Obtenue(octets, if (url in grandes) Origine.ADRESSE else Origine.REPLI)
            }
        }
        adresses.forEach { adresse ->
            val octets = ecran(adresse)
            if (octets != null && octets.isNotEmpty()) return Obtenue(octets, Origine.ECRAN)
        }
        return null
    }
}
