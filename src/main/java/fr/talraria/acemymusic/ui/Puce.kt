package fr.talraria.acemymusic.ui

/** Une puce : libellé, compte affiché s'il est connu, état choisi et action de choix. Sans compte,
 *  [enCalcul] fait afficher des points de suspension.
 */
class Puce(
    val libelle: String,
    val compte: Int?,
    val choisie: Boolean,
    val tag: String,
    val enCalcul: Boolean = false,
    val choisir: () -> Unit,
) {
    /**
     * A known count wins over enCalcul: "Rock" with 12 gives "Rock 12", and null with enCalcul
     * gives "Rock …".
     */
    val texte get() = libelle + (compte?.let { " $it" } ?: if (enCalcul) " …" else "")
}
