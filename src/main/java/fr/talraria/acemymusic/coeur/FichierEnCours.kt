package fr.talraria.acemymusic.coeur

/**
 * If either signature is null, change() reports no change. With RECHARGEMENTS_MAX = 2, only
 * attempts 0 and 1 reload. Codes 3000 and 5999 are both included.
 */
object FichierEnCours {

    /** Nombre maximal de rechargements d’une même piste. */
    const val RECHARGEMENTS_MAX = 2

    /** Empreinte d’un fichier sur disque. */
    data class Signature(val dossier: String, val nom: String, val taille: Long, val modifie: Long)

    /** Le fichier joué a changé ? */
    fun change(connue: Signature?, actuelle: Signature?): Boolean =
        connue != null && actuelle != null && connue != actuelle

    /**
     * Faut-il reconstruire sur la même piste ? Un fichier changé, ou une erreur de contenu,
     * tant que les tentatives restent sous [RECHARGEMENTS_MAX].
     */
    fun recharger(codeErreur: Int, fichierChange: Boolean, tentatives: Int): Boolean =
        tentatives < RECHARGEMENTS_MAX && (fichierChange || erreurDeContenu(codeErreur))

    /** Erreur du contenu lui-même (codes 3000 à 5999), pas du réseau. */
    fun erreurDeContenu(codeErreur: Int): Boolean = codeErreur in 3000..5999
}
