package fr.talraria.acemymusic.donnees

/**
 * Un fichier reçu d'un PC. Le SHA-256 identifie le contenu même si le nom de
 * fichier a changé.
 */
data class RecuTransfert(
    val sha256: String,
    val nom: String,
    val nomPc: String,
    val pc: String = "",
    val le: Long,
)
