package fr.talraria.acemymusic.coeur

/**
 * Décide si un « ✨ Décider pour moi » peut écrire la pochette DÉCIDÉE
 * dans le fichier, à côté des tags. Pur, testable côté JVM.
 */
object PochetteIntegree {

    /** Téléchargement impossible : rien n'est écrit (pas d'image inventée). */
    const val TELECHARGEMENT_IMPOSSIBLE =
        "Téléchargement de la pochette impossible (réseau, adresse ou image) : rien n'est écrit. Réessayez, ou choisissez une autre pochette."

    /** Aucune pochette gardée pour le titre. */
    const val SANS_POCHETTE =
        "Aucune pochette gardée sur le téléphone pour ce titre : choisissez-en une pour pouvoir l'intégrer."

    /** Pochette issue d'une adresse : téléchargée puis écrite dans le fichier. */
    const val DEPUIS_ADRESSE =
        "Pochette affichée pour ce titre (Cover Art Archive, site…) : l'appareil la télécharge (1200 px au plus, en JPEG) puis l'écrit dans le fichier."

    /**
     * Pur. [image] = la pochette décidée (null si absente). [dejaIntegree] =
     * le fichier en porte déjà une (remplacée). Une condition absente → rien
     * d'écrit.
     */
    fun decider(verdict: Surete, image: ByteArray?, dejaIntegree: Boolean): DecisionPochette {
        if (image == null || image.isEmpty()) return DecisionPochette(false, SANS_POCHETTE)
        return if (verdict.sure && verdict.pochette) {
            // Image reconnue par ValeursTags.typeImage et de 8 Mo au plus ;
            // sinon elle reste associée au titre sans être écrite.
            if (image.size > 8_388_608 || ValeursTags.typeImage(image) == null) {
                DecisionPochette(
                    false,
                    "La pochette décidée n'est pas une image PNG, JPEG ou WebP de 8 Mo au plus : elle reste associée au titre dans l'appli.",
                )
            } else {
                DecisionPochette(
                    true,
                    (if (dejaIntegree) "La pochette intégrée sera remplacée par la pochette décidée. " else "La pochette décidée sera écrite dans le fichier. ") + verdict.raison,
                    dejaIntegree,
                )
            }
        } else {
            DecisionPochette(
                false,
                verdict.raison + " La pochette reste associée au titre dans l'appli, sans être écrite dans le fichier.",
            )
        }
    }
}
