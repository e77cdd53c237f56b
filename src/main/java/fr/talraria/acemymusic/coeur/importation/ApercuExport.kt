package fr.talraria.acemymusic.coeur.importation

/** Contenu d'un player : les titres aimés, rassemblés sous un même libellé. */
data class ApercuExport(
    val service: String,
    val libelle: String,
    val aimes: Int,
    /** Les listes de lecture du player, une par une. */
    val listes: List<ApercuListe>,
)
