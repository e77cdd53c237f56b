package fr.talraria.acemymusic.donnees

/** Ordre par `vu` décroissant pour la file de recherche. */
internal class OrdreVuDecroissant : Comparator<FichierIndexe> {
    /**
     * Arguments are swapped, so higher vu sorts first.
     */
    override fun compare(a: FichierIndexe, b: FichierIndexe): Int = b.vu.compareTo(a.vu)
}
