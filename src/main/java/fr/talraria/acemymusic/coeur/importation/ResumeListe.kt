package fr.talraria.acemymusic.coeur.importation

/** Résumé de liste pour l'affichage de la bibliothèque importée (sans les titres). */
data class ResumeListe(
    val id: String,
    val nom: String,
    val service: String,
    val importeeLe: Long,
    val titres: Int,
    val introuvables: Int,
)
