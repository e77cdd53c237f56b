package fr.talraria.acemymusic.coeur.importation

/** Une liste importée : son nom et ses titres (vide par défaut). */
data class ListeImportee(
    val nom: String,
    val titres: List<TitreImporte> = emptyList(),
)
