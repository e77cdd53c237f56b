package fr.talraria.acemymusic.protocole

/**
 * Uri directe du fichier, construite quand seul l'identifiant MediaStore est
 * connu.
 */
object UriLecture {
    /** Table MediaStore du stockage externe. L'id est l'identifiant du fichier. */
    const val MEDIASTORE = "content://media/external/audio/media/"

    /**
     * Uri à ouvrir pour lire le titre, ou `null` si rien n'est connu.
     *
     * L'adresse de l'index prime quand elle n'est pas vide.
     */
    fun de(id: Long, adresseIndex: String?): String? =
        adresseIndex?.takeIf { it.isNotBlank() }
            ?: if (id >= 0) "$MEDIASTORE$id" else null
}
