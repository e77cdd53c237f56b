package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.TitreAime

/** Transformation vide : ignore le nombre et la liste de titres aimés reçus. */
internal val manquantsLambda: suspend (Int, List<TitreAime>) -> Unit = { _, _ -> }
