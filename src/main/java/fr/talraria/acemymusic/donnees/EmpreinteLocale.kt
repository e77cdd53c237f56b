package fr.talraria.acemymusic.donnees

/** Une empreinte dans le fichier : hash, extrait et decalage. */
data class EmpreinteLocale(val hash: Int, val extrait: Long, val decalage: Int)
