package fr.talraria.acemymusic.coeur

/**
 * Pile d'écrans de la navigation.
 *
 * Chaque entrée porte une clé d'occurrence unique et croissante, jamais
 * réutilisée : elle identifie l'état sauvegardé de cette occurrence de
 * l'écran, pas son genre.
 *
 * Toute construction d'une nouvelle pile passe par [avec] ; une pile
 * contient toujours au moins un écran.
 */
class PileEcrans<E> private constructor(
    val entrees: List<Entree<E>>,
    private val prochaine: Long,
    private val meme: (E, E) -> Boolean,
) {
    /** Un écran de la pile et sa clé d'occurrence. */
    data class Entree<out E>(val ecran: E, val cle: Long)

    val sommet: Entree<E> get() = entrees.last()
    val racine: Entree<E> get() = entrees.first()
    val auFond: Boolean get() = entrees.size == 1

    /** Les écrans, de la racine au sommet, sans les clés. */
    val ecrans: List<E> get() = entrees.map { it.ecran }

    /**
     * Popping keeps the counter, so a removed key is never handed out again.
     */
    private fun avec(l: List<Entree<E>>, suivante: Long = prochaine) =
        PileEcrans(l, suivante, meme)

    /**
     * Empile un écran neuf. Un écran du même genre que le sommet (selon
     * [meme]) remplace le sommet au lieu de s'y ajouter.
     */
    fun empiler(e: E): PileEcrans<E> = when {
        sommet.ecran == e -> this           // déjà au sommet
        e == racine.ecran -> revenirA(e)    // redescendre à la racine
        // The root is never replaced, even by a screen of the same kind.
        !auFond && meme(sommet.ecran, e) -> avec( // même genre que le sommet : on le remplace
            l = entrees.dropLast(1) + Entree(e, prochaine),
            suivante = prochaine + 1,
        )
        else -> avec(
            l = entrees + Entree(e, prochaine),
            suivante = prochaine + 1,
        )
    }

    /** Retire le sommet ; `null` si la pile n'a plus que la racine. */
    fun revenir(): PileEcrans<E>? =
        if (auFond) null
        else avec(l = entrees.dropLast(1))

    /**
     * Revient à la dernière occurrence de [e] en retirant ce qui est au-dessus ;
     * si [e] n'est pas dans la pile, il est empilé.
     */
    fun revenirA(e: E): PileEcrans<E> {
        val index = entrees.indexOfLast { it.ecran == e }
        return when {
            index == entrees.lastIndex -> this
            // The root is always at index 0, so a push of the root from here finds it and does not
            // loop back.
            index < 0 -> empiler(e)
            else -> avec(entrees.take(index + 1))
        }
    }

    /**
     * Remplace la pile par la racine suivie de [chemin]. Le début commun avec
     * la pile actuelle garde ses clés, le reste reçoit des clés neuves.
     */
    fun remplacer(vararg chemin: E): PileEcrans<E> {
        val cible = (listOf(racine.ecran) + chemin.filter { it != racine.ecran })
        if (cible == ecrans) return this
        var cle = prochaine
        var communs = 0
        // Both lists start with the root, so at least the root keeps its key.
        for ((voulu, deja) in cible.zip(ecrans)) {
            if (voulu != deja) break
            communs++
        }
        // New entries take consecutive keys. From [A:0, B:1, C:2] with next key 3, replacing with
        // (B, D) keeps A:0 and B:1 and gives D:3, with 4 next.
        return avec(entrees.take(communs) + cible.drop(communs).map { Entree(it, cle++) }, cle)
    }

    /** Vrai si le sommet de [nouvelle] n'est plus la même occurrence. */
    fun quitteSommet(nouvelle: PileEcrans<E>): Boolean = nouvelle.sommet.cle != sommet.cle

    /** Les clés présentes ici et absentes de [nouvelle]. */
    fun oublies(nouvelle: PileEcrans<E>): Set<Long> =
        entrees.map { it.cle }.toSet() - nouvelle.entrees.map { it.cle }.toSet()

    /** La pile à plat : [clé, code, clé, code, …], de la racine au sommet. */
    fun enListe(code: (E) -> String): ArrayList<String> = ArrayList<String>().apply {
        for (e in entrees) addAll(listOf(e.cle.toString(), code(e.ecran)))
    }

    companion object {
        /** Pile neuve, réduite à la racine. */
        fun <E> nouvelle(racine: E, meme: (E, E) -> Boolean = { a, b -> a == b }) =
            PileEcrans(listOf(Entree(racine, 0L)), 1L, meme)

        /**
         * Reconstruit une pile depuis une liste produite par [enListe].
         * Les paires illisibles et les clés en double sont ignorées ; la racine
         * est toujours replacée en bas, avec une clé neuve si elle manquait.
         */
        fun <E> depuisListe(
            l: List<String>,
            racine: E,
            decoder: (String) -> E?,
            meme: (E, E) -> Boolean = { a, b -> a == b },
        ): PileEcrans<E> {
            // An odd trailing element forms a chunk of one and is dropped.
            val lues = l.chunked(2)
                .mapNotNull { chunk ->
                    if (chunk.size < 2) return@mapNotNull null
                    val cle = chunk[0].toLongOrNull() ?: return@mapNotNull null
                    val ecran = decoder(chunk[1]) ?: return@mapNotNull null
                    Entree(ecran, cle)
                }
                .distinctBy { it.cle }
            // Every root entry is removed from the rest. Only the first root read keeps its key,
            // as the bottom entry.
            var entrees: List<Entree<E>> = lues
                .dropWhile { it.ecran == racine }
                .filterNot { it.ecran == racine }
            // -1 marque une racine absente de la liste
            val socle = lues.firstOrNull { it.ecran == racine } ?: Entree(racine, -1L)
            entrees = listOf(socle) + entrees
            val prochaine = (entrees.maxOf { it.cle } + 1).coerceAtLeast(1L)
            // A root missing from the list takes the next free key, so later keys start one
            // higher. With keys 3 and 7 read, the root gets 8 and the next key is 9. With nothing
            // read, the root gets 1 and the next key is 2.
            val prochaineReelle = if (socle.cle < 0) prochaine + 1 else prochaine
            return if (socle.cle >= 0) PileEcrans(entrees, prochaineReelle, meme)
            else PileEcrans(listOf(Entree(racine, prochaine)) + entrees.drop(1), prochaineReelle, meme)
        }
    }
}
