package fr.talraria.acemymusic.donnees

/** Aucune vignette prête : rend toujours null. */
internal val vignettePrete: (String, String) -> String? = { _, _ -> null }
