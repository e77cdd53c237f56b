package fr.talraria.acemymusic.coeur.humeur

/** Ce que le chemin dit de la date d'un morceau : `annee` si une année a été
 * lue, et `decennie` (déduite de l'année, ou lue seule). */
data class DateChemin(val annee: Int?, val decennie: Int?)
