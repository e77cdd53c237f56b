package fr.talraria.acemymusic.coeur

/**
 * La piste YouTube RETENUE, mémorisée avec la NATURE du choix :
 *  - « **a:id** » = choix AUTOMATIQUE ;
 *  - « **c:id** » = choix MANUEL.
 *
 * [auto] refuse d’écraser un choix MANUEL.
 */
object PisteRetenue {

    /**
     * L’identifiant YouTube retenu, ou null s’il n’y en a pas ou s’il n’a pas la forme
     * d’un identifiant vidéo. On prend ce qui suit le premier deux-points.
     */
    fun lien(valeur: String?): String? =
        valeur?.substringAfter(':')?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }

    /** Vrai si le choix est MANUEL — jamais écrasé par la voie automatique. */
    fun choisie(valeur: String?): Boolean = valeur?.startsWith("c:") == true

    /**
     * Mémorise le choix AUTOMATIQUE sans jamais écraser un choix MANUEL déjà posé.
     */
    fun auto(ancienne: String?, videoId: String): String? =
        if (choisie(ancienne)) null else "a:$videoId"

    /** Mémorisé quand l’utilisateur choisit la piste YouTube à la main. */
    fun choix(videoId: String): String = "c:$videoId"
}
