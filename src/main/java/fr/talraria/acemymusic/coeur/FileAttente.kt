package fr.talraria.acemymusic.coeur

/**
 * La file d'attente : « Lire ensuite » et « Ajouter à la file ». Pur, comme le
 * reste du cœur.
 */
object FileAttente {
    const val AJOUTER = "Ajouter à la file"
    const val CONTINUER_MA_RADIO = "Continuer avec Ma radio"
    const val LIRE_ENSUITE = "Lire ensuite"
    const val REPERE = "fr.talraria.acemymusic.EN_FILE"
    const val TITRE_ECRAN = "File d'attente"
    const val VIDE = "Rien ensuite pour l'instant"

    /** Où une demande « Lire ensuite » s'insère : après les demandes déjà en tête. */
    fun placeEnsuite(aVenirDemandes: List<Boolean>): Int =
        aVenirDemandes.takeWhile { it }.size

    /** La position [vers] ramenée dans les bornes d'une liste de [taille] éléments. */
    fun cible(vers: Int, taille: Int): Int =
        vers.coerceIn(0, (taille - 1).coerceAtLeast(0))

    /**
     * Le nombre de places libres avant la première demande parmi les [n]
     * suivantes ; sans demande, toute la fenêtre.
     */
    fun fenetreLibre(aVenirDemandes: List<Boolean>, n: Int): Int {
        // For example, [false, false, true] with n = 5 gives 2, and [false, false] with n = 5 also
        // gives 2, since the window never passes the end of the list. An n of 0 gives 0.
        val i = aVenirDemandes.take(n).indexOfFirst { it }
        return if (i < 0) minOf(n, aVenirDemandes.size) else i
    }

    /** La lecture d'une liste est finie : plus rien à venir et pas de répétition. */
    fun finDeListe(estListe: Boolean, restants: Int, repetition: Repetition): Boolean =
        estListe && restants <= 0 && repetition == Repetition.AUCUNE
}
