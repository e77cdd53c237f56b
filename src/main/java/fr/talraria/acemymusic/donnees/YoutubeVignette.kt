package fr.talraria.acemymusic.donnees

/** Aucune vignette YouTube : rend toujours null. */
internal val youtubeVignette: (String, String) -> String? = { _, _ -> null }
