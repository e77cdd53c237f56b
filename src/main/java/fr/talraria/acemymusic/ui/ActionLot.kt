package fr.talraria.acemymusic.ui

/** Une action proposée sur un lot de fichiers : son [libelle], son [tag], si elle est [actif]ve,
 *  si elle s'affiche en [rouge], et ce qu'elle fait ([agir]). */
class ActionLot(
    val libelle: String,
    val tag: String,
    val actif: Boolean = true,
    val rouge: Boolean = false,
    val agir: () -> Unit,
)
