package fr.talraria.acemymusic.coeur

/** Un groupe de lignes d'albums partageant le même type. */
data class GroupeAlbums(val type: String, val lignes: List<LigneAlbum>)
