package fr.talraria.acemymusic.coeur

/**
 * Paramètre de route du parcours Historique : `station` seule, `station/fichier-possible`,
 * ou chaîne vide (arrivée directe).
 */
object ParcoursHistorique {
    /** Suffixe marquant la possibilité d'un fichier. */
    const val FICHIER_POSSIBLE = "fichier-possible"

    /** Construit le paramètre de route à partir de la station et du marquage « fichier possible ». */
    fun param(station: String? = null, fichierPossible: Boolean = false): String = station.orEmpty() + if (fichierPossible) "/$FICHIER_POSSIBLE" else ""

    /** Inverse de [param] : `(station ou null, fichier possible)`. */
    fun lire(param: String?): Pair<String?, Boolean> {
        val texte = param.orEmpty()
        // Only the first slash splits the value. Anything after it other than exactly the suffix
        // gives false.
        val colonne = texte.indexOf('/')
        val station = if (colonne == -1) texte else texte.substring(0, colonne)
        val possible = colonne != -1 && texte.substring(colonne + 1) == FICHIER_POSSIBLE
        // An empty station becomes null, so "/fichier-possible" reads as (null, true).
        return station.ifEmpty { null } to possible
    }
}
