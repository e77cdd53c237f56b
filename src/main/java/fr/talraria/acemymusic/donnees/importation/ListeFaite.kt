package fr.talraria.acemymusic.donnees.importation

/** Une liste importée comme liste locale : [titres] au total, dont
 * [trouves] retrouvés parmi les morceaux présents. */
data class ListeFaite(val id: String, val nom: String, val titres: Int, val trouves: Int)
