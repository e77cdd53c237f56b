package fr.talraria.acemymusic.donnees

/** Aucune vignette YouTube carrée : rend toujours null. */
internal val youtubeCarree: (String, String) -> String? = { _, _ -> null }
