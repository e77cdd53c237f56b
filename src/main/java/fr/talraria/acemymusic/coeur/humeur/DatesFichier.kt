package fr.talraria.acemymusic.coeur.humeur

/**
 * Les deux dates d'un fichier, matière de [DateAjout].
 */
data class DatesFichier(
    /** L'identifiant du fichier. */
    val id: Long,
    /** Date d'ajout en secondes epoch (`0` si inconnue). */
    val ajoute: Long,
    /** Date de modification en secondes epoch (`0` si inconnue). */
    val modifie: Long,
)
