package fr.talraria.acemymusic.coeur

import kotlin.random.Random

/**
 * Sélection déterministe des sources locales de Ma radio :
 * mappe les titres aimés et diffusés à des fichiers de la bibliothèque par
 * correspondance normalisée (artiste+titre). Les titres ne trouvant pas de fichier
 * forment la liste des inconnus.
 */
object SourcesMaRadio {

    /**
     * Construit la sélection. Chaque titre aimé/diffusé connu est mappé, via l'index,
     * à un fichier de la bibliothèque. Les titres sans fichier correspondant sont les
     * Inconnus. Déterministe (mêmes entrées, même index = même sélection).
     */
    fun selection(
        cfg: ConfigMaRadio,
        morceaux: List<Morceau>,
        aimes: List<TitreAime>,
        diffuses: List<TitreDiffuse>,
        index: Map<String, Long> = IndexLocal.construire(morceaux),
    ): SelectionSources {
        // Keys decide both sources and pool, so every library file lands in exactly one of them.
        val mapping = LinkedHashMap<Long, Int>()
        val inconnusAimes = mutableListOf<TitreAime>()
        if (cfg.aimes) for (a in aimes) {
            val id = IndexLocal.fichier(index, a.artiste, a.titre)
            if (id == null) inconnusAimes += a else mapping.merge(id, 1) { x, y -> x + y }
        }
        val inconnusDiffuses = mutableListOf<TitreDiffuse>()
        var matchees = 0
        // A like adds 1 and a play adds fois: a file liked once and played 4 times weighs 5.
        if (cfg.diffuses) for (d in diffuses) {
            val id = IndexLocal.fichier(index, d.artiste, d.titre)
            if (id == null) inconnusDiffuses += d
            else { matchees++; mapping.merge(id, d.fois) { x, y -> x + y } }
        }
        // Pistes des sources : poids = somme des occurrences qui tombent sur le fichier.
        val sources = morceaux.filter { it.id in mapping }.map { it to mapping.getValue(it.id) }
        val pool = morceaux.filter { it.id !in mapping } // catalogue sans les sources
        // Counts every played entry, matched or not; 0 when played titles are off.
        val totalDiffuses = if (cfg.diffuses) diffuses.size else 0
        return SelectionSources(sources, pool, inconnusAimes, matchees, totalDiffuses, inconnusDiffuses)
    }

    /**
     * Tirage pondéré sans remise via la clé d'Efraimidis-Spirakis (`log(u)/poids`, la plus
     * grande gagne) : un morceau de poids 3 est plus susceptible de passer tôt.
     * Les poids inférieurs à 1 sont ramenés à 1.
     */
    fun melangePondere(l: List<Pair<Morceau, Int>>, hasard: Random): List<Morceau> =
        l.map { (m, poids) ->
            val u = hasard.nextDouble().coerceAtLeast(1e-12) // évite log(0)
            // With u=0.5, weight 1 gives -0.69 and weight 3 gives -0.23; heavier keys sit nearer 0
            // and sort first.
            m to (Math.log(u) / poids.coerceAtLeast(1))
        }.sortedByDescending { it.second }.map { it.first }
}
