package fr.talraria.acemymusic.coeur

/**
 * Choix des empreintes à chercher, par lots.
 *
 * Fonction pure : filtre d'abord par le cache ([CacheEmpreintes.aChercher]), puis trie par
 * `calculeLe`, la plus récente en premier.
 */
object RattrapageEmpreintes {

    /** Taille par défaut d'un lot. */
    const val LOT = 50

    fun aChercher(
        empreintes: Collection<EmpreinteFichier>,
        maintenantMs: Long,
        max: Int = LOT,
    ): List<EmpreinteFichier> =
        empreintes
            .filter { CacheEmpreintes.aChercher(it, maintenantMs) }
            .sortedByDescending { it.calculeLe }
            .take(max)

    /** Combien de fichiers restent à chercher, tous lots confondus. */
    fun enAttente(empreintes: Collection<EmpreinteFichier>, maintenantMs: Long): Int =
        empreintes.count { CacheEmpreintes.aChercher(it, maintenantMs) }
}
