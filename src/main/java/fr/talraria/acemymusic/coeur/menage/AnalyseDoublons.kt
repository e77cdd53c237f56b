package fr.talraria.acemymusic.coeur.menage

/**
 * Analyse des doublons tirée des constats : niveaux par fichier, fichiers en trop,
 * fichiers impliqués et fichier conservé de chaque groupe.
 */
class AnalyseDoublons(val constats: List<Constat>) {
    /** Niveau par id de fichier (le plus grave de ses groupes). */
    val niveaux: Map<Long, NiveauDoublon>
    /** Ids à partir du 2ᵉ par groupe qui compte (ceux qui seraient supprimés). */
    val enTrop: Set<Long>
    /** Tous les ids impliqués dans un doublon. */
    val fichiers: List<Long>
    /** Id du fichier conservé (le premier), par constat. */
    val meilleurs: Set<Long>

    init {
        val n = HashMap<Long, NiveauDoublon>()
        val e = HashSet<Long>()
        val f = LinkedHashSet<Long>() // ordre stable (groupes puis fichiers)
        val m = HashSet<Long>()
        constats.forEach { c ->
            val niv = NiveauDoublon.deSorte(c.sorte) ?: return@forEach // sorte qui n'est pas un doublon
            c.ids.forEach { id ->
                val cur = n[id]
                // A lower ordinal is more severe; on a tie, the first group seen keeps the id.
                if (cur == null || niv.ordinal < cur.ordinal) n[id] = niv // le plus grave l'emporte
                f += id
            }
            // The kept file is recorded even for levels that do not count.
            c.ids.firstOrNull()?.let { m += it }
            if (niv.compte) e += c.ids.drop(1) // conservé = ids.first() ; le reste serait supprimé
        }
        niveaux = n
        enTrop = e
        fichiers = f.toList()
        meilleurs = m
    }

    /**
     * Counts distinct ids, so a file surplus in several groups counts once.
     */
    val nombre get() = enTrop.size

    /** Le constat d'un fichier : parmi ses groupes, celui du niveau le plus grave. */
    fun groupe(id: Long): Constat? = constats
        .filter { id in it.ids }
        .minByOrNull { NiveauDoublon.deSorte(it.sorte)?.ordinal ?: Int.MAX_VALUE }

    companion object {
        val VIDE = AnalyseDoublons(emptyList())
    }
}
