package fr.talraria.acemymusic.coeur

import kotlin.math.ln
import kotlin.random.Random

/**
 * File de lecture tirée à la demande : chaque appel à [suivant] choisit le prochain morceau.
 * Les morceaux retenus ([ajouter]) sont tirés au hasard, pondérés par leur poids, une seule fois
 * par passe. Quand la passe est épuisée et si `completer` est vrai, on complète avec des morceaux
 * non retenus de la bibliothèque.
 *
 * Le morceau qui vient d'être rendu (`dernier`) est écarté du tirage suivant.
 *
 * [commencerPar] fixe le premier morceau du prochain [suivant], à usage unique.
 */
class FileParesseuse(
    private val bibliotheque: () -> List<Morceau>,
    private val index: () -> Map<String, Long>,
    private val completer: Boolean,
    private val hasard: Random = Random.Default,
    /** Morceaux à écarter du tirage. Par défaut, aucun. */
    private val exclu: (Morceau) -> Boolean = { false },
) {
    // poids = fois agrégées par fichier (≥ 1) ; jouesPasse = joués cette passe ;
    // dernier = l'id qu'on vient de rendre (écarté du tirage suivant).
    private val poids = LinkedHashMap<Long, Int>()
    private val jouesPasse = HashSet<Long>()
    private var dernier: Long? = null
    private var premier: Long? = null

    // Lookup id→Morceau reconstruit quand la bibliothèque change.
    private var parIdCache: Map<Long, Morceau> = emptyMap()
    private var parIdDe: List<Morceau>? = null

    /** Ajoute [cles] (clé normalisée → fois) à l'ensemble retenu ; chaque clé compte au moins 1. */
    fun ajouter(cles: Map<String, Int>) {
        val index = index()
        for ((cle, total) in cles) {
            val fichier = IndexLocal.fichierParCle(index, cle) ?: continue
            // Zero or negative counts still count as 1. Keys that resolve to the same file add up:
            // counts 3 and 0 give 4.
            poids[fichier] = (poids[fichier] ?: 0) + total.coerceAtLeast(1)
        }
    }

    /** Taille de l'ensemble retenu. */
    val retenus: Int get() = poids.size

    private fun parId(): Map<Long, Morceau> {
        val biblio = bibliotheque()
        // The cache is rebuilt only when the supplier returns a different list instance. A list
        // changed in place keeps the old map.
        if (biblio !== parIdDe) {
            parIdCache = biblio.associateBy { it.id }
            parIdDe = biblio
        }
        return parIdCache
    }

    /** Vrai si l'ensemble retenu est vide. */
    val sansSource: Boolean get() = poids.isEmpty()

    /**
     * Prédéfinit le PREMIER morceau du prochain [suivant], sans toucher aux poids.
     * À usage unique.
     */
    fun commencerPar(id: Long) {
        premier = id
    }

    /**
     * Choisit le morceau suivant :
     *
     * 1. Si une graine est fixée ([commencerPar]) et présente en bibliothèque → on l'utilise.
     *
     * 2. Deux tentatives au plus :
     *    - candidats = retenus présents en bibliothèque, pas encore joués cette passe,
     *      pas le `dernier`, pas exclus → tirage pondéré par les poids.
     *    - Sinon, si `completer` → tirage aléatoire parmi les morceaux non retenus,
     *      non joués cette passe, pas le `dernier`, pas exclus.
     *    - Sinon, après la première tentative, `jouesPasse` est remis à zéro.
     *
     * 3. Dernier recours : premier morceau non exclu parmi les retenus, puis parmi la
     *    bibliothèque si `completer`.
     *
     * Le morceau rendu devient `dernier` et rejoint `jouesPasse`.
     */
    fun suivant(): Morceau? {
        // 1. Graine explicite (usage unique).
        premier?.let { id ->
            premier = null
            // The seed is cleared before the lookup, so it is used once even if it is missing. A
            // found seed skips the empty-library check.
            parId()[id]?.let { return jouer(it) }
            // Graine absente de la bibliothèque : on poursuit normalement.
        }
        val biblio = bibliotheque()
        if (biblio.isEmpty()) return null

        val retenusSourceLive = poids.isNotEmpty()

        // Lookup id→Morceau, inutile si aucun morceau n'est retenu.
        val parId: Map<Long, Morceau> = if (retenusSourceLive) parId() else emptyMap()

        // 2. Deux tentatives ; la passe est remise à zéro après l'échec de la première.
        for (tentative in 0 until 2) {
            val candidats = ArrayList<Long>()
            for (id in poids.keys) {
                if (id in jouesPasse || id == dernier) continue
                val m = parId[id] ?: continue
                if (exclu(m)) continue
                candidats.add(id)
            }
            if (candidats.isNotEmpty()) {
                // Tirage pondéré : on garde la plus grande valeur de ln(u) / poids.
                val choisi = candidats.maxBy { id ->
                    val w = (poids[id] ?: 1).toDouble()
                    // ln(u) is never positive, and dividing by a larger weight pulls it toward
                    // zero, so each candidate wins with probability proportional to its weight.
                    // For example, with u = 0.5, weight 3 gives -0.231 and weight 1 gives -0.693.
                    // The 1e-12 floor stops a draw of 0 from giving -Infinity.
                    ln(hasard.nextDouble().coerceAtLeast(1e-12)) / w
                }
                return jouer(parId.getValue(choisi))
            }
            if (completer) {
                // Tirages aléatoires dans toute la bibliothèque, limités aux morceaux non retenus,
                // non joués cette passe, autres que le dernier et non exclus.
                val nJamais = biblio.size - poids.size
                // Random draws are capped at 64 so their cost stays bounded. The linear scan below
                // still finds an eligible track if one exists.
                if (jouesPasse.size < biblio.size && nJamais > 0) {
                    repeat(64) {
                        val c = biblio[hasard.nextInt(biblio.size)]
                        if (c.id !in poids && c.id !in jouesPasse && c.id != dernier && !exclu(c)) return jouer(c)
                    }
                    // Filet quand les tirages aléatoires ratent : balayage linéaire.
                    biblio.firstOrNull { it.id !in poids && it.id !in jouesPasse && it.id != dernier && !exclu(it) }
                        ?.let { return jouer(it) }
                }
            }
            // The pass is cleared only once. `dernier` stays excluded, so the second attempt
            // avoids an immediate repeat when another track exists.
            if (tentative == 0) jouesPasse.clear()
        }
        // 3. Dernier recours : premier non exclu parmi les retenus, puis la bibliothèque si `completer`.
        return (poids.keys.mapNotNull { parId[it] } + (if (completer) biblio else emptyList()))
            .firstOrNull { !exclu(it) }
            ?.let { jouer(it) }
    }

    /** Note le morceau rendu : joué cette passe et nouveau `dernier`. */
    private fun jouer(m: Morceau): Morceau {
        // A seeded track also counts as played this pass.
        jouesPasse.add(m.id)
        dernier = m.id
        return m
    }

    companion object {
        /**
         * Table clé normalisée → poids : chaque titre diffusé compte ses `fois`,
         * chaque titre aimé compte 1.
         */
        fun cles(aimes: List<TitreAime>, diffuses: List<TitreDiffuse>): Map<String, Int> {
            // Insertion order keeps the most-played keys first. A title both played 5 times and
            // liked gets 6.
            val table = LinkedHashMap<String, Int>()
            // Diffusés triés par fois puis par dernière diffusion, décroissants.
            for (t in diffuses.sortedWith(
                compareByDescending<TitreDiffuse> { it.fois }.thenByDescending { it.dernier },
            )) table.merge(Normalisation.cleAime(t.artiste, t.titre), t.fois) { a, b -> a + b }
            // Chaque titre aimé compte 1.
            for (t in aimes) table.merge(Normalisation.cleAime(t.artiste, t.titre), 1) { a, b -> a + b }
            return table
        }
    }
}
