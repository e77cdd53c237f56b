package fr.talraria.acemymusic.ui.corriger

/**
 * Libellés centralisés des actions "modifier tags / pochette" et "ranger un
 * fichier".
 */
object LibellesModifier {
    /** Libellé complet. */
    const val BOUTON = "Modifier tags / pochette"

    /** Libellé court. */
    const val COURT = "Modifier tags"

    /** Libellé complet du rangement. */
    const val RANGER = "Ranger ce fichier"

    /** Libellé court du rangement. */
    const val RANGER_COURT = "Ranger"
}
