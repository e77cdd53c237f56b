package fr.talraria.acemymusic.coeur

/** Libellés (fr) des actions par lot + sélection de la bibliothèque, au même endroit.
 *  Compteurs dynamiques pour ne pas porter le nombre à la main. */
object LibellesLot {
    const val SELECTIONNER = "Sélectionner"
    const val TOUT = "☑ Tout"                     // « Tout sélectionner »

    fun selectionnes(n: Int) = "$n"              // compteur de la barre de lot (n titres cochés)

    /**
     * Any n <= 1, including 0, gets the singular wording with no count shown.
     */
    fun supprimerFichiers(n: Int) =
        if (n <= 1) "Supprimer le fichier…" else "Supprimer les $n fichiers…"

    fun supprimerProposes(n: Int) =
        if (n <= 1) "Supprimer le fichier proposé…" else "Supprimer les $n fichiers proposés…"

    /**
     * For 0 or less the count is left out, 1 uses "son", and larger values use "leur": 3 → "✓
     * Associer 3 titres à leur fichier".
     */
    fun associer(n: Int) = when {
        n <= 0 -> "✓ Associer à son fichier"
        n == 1 -> "✓ Associer 1 titre à son fichier"
        else -> "✓ Associer $n titres à leur fichier"
    }
}
