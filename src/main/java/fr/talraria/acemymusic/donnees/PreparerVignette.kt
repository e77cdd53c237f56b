package fr.talraria.acemymusic.donnees

/** Préparation de vignette inopérante : rend toujours false. */
internal suspend fun preparerVignette(url: String, chemin: String): Boolean = false
