package fr.talraria.acemymusic.coeur

/** Libellés (fr) du détail morceau, centralisés. */
object LibellesMorceau {
    const val OUVRIR = "Ouvrir le morceau ↗"
    const val LOCAL = "Sur le téléphone"
    const val INTERPRETE_INCONNU = "interprète inconnu"
    const val AUTRE_VERSION = "Autre version…"

    fun playlist(station: String) = "Ouvrir la playlist de $station ↗"

    /**
     * n and m are made plural separately, with "x" for morceau: compte(1, 3) → "1 morceau sur 3
     * diffusés".
     */
    fun compte(n: Int, m: Int) =
        "$n morceau${if (n > 1) "x" else ""} sur $m diffusé${if (m > 1) "s" else ""}"

    /** « Déjà sur le téléphone » (réutilise la centralisation existante). */
    fun dejaLocaux(k: Int) = Libelles.dejaSurLeTelephone(k)
}
