package fr.talraria.acemymusic.coeur

/** Recherche automatique de pochettes. Pure. */
object PochetteAuto {
    /** Côté minimal exigé par [forme]. */
    const val COTE_MIN = 300

    /** Côté minimal, plus souple, pour les candidats automatiques. */
    const val COTE_MIN_AUTO = 200

    /** Au-delà de 7 jours, un échec n'empêche plus une nouvelle recherche. */
    const val ECHEC_S = 7L * 24 * 60 * 60

    /** Nombre de requêtes tentées avant d'attendre [ECHEC_S]. */
    const val REQUETE = 2

    const val ESSAIS = 4
    const val INTERVALLE_MS = 10_000L

    const val SOURCE = "ddg-auto"

    /** On tolère ±10 % autour d'un rapport largeur/hauteur de 1,0. */
    val RAPPORT = 0.9..1.1

    /**
     * Unlike assezGrande, unknown dimensions are rejected here.
     */
    fun forme(i: ImageTrouvee): Boolean {
        val l = i.largeur ?: return false
        val h = i.hauteur ?: return false
        // E.g. 300×320 gives 0.94 and passes; 300×400 gives 0.75 and fails.
        return minOf(l, h) >= COTE_MIN && h > 0 && l.toDouble() / h in RAPPORT
    }

    /** Taille suffisante ; des dimensions inconnues sont acceptées. */
    fun assezGrande(largeur: Int?, hauteur: Int?): Boolean =
        largeur == null || hauteur == null || minOf(largeur, hauteur) >= COTE_MIN_AUTO

    /**
     * Candidats assez grands, en adresses HTTPS publiques, dans l'ordre reçu, sans doublon.
     *
     * @param exclue URLs à écarter.
     */
    fun candidats(
        l: List<ImageTrouvee>,
        exclue: (String) -> Boolean = { false }
    ): List<String> {
        // Exclusion and deduplication apply to the address from httpsPublique, so inputs yielding
        // the same address count once. Images it maps to null are dropped.
        val union = l
            .filter { assezGrande(it.largeur, it.hauteur) }
            .mapNotNull { Adresses.httpsPublique(it.image) }
            .filterNot { exclue(it) }
            .distinct()
        // Plafonné : au-delà, jamais essayés.
        return union.take(8)
    }

    /** Faut-il (re)lancer une recherche automatique ? */
    fun aChercher(e: EntreeAuto?, maintenantS: Long): Boolean =
        e == null || (
            e.url == null &&
                (e.requete < REQUETE || maintenantS - e.le >= ECHEC_S)
            )

}
