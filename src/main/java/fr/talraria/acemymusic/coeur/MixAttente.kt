package fr.talraria.acemymusic.coeur

import kotlin.random.Random

/**
 * Le « Mon mix » : une sélection aléatoire de morceaux à jouer.
 */
object MixAttente {

    /** Nombre de morceaux par défaut dans le mix. */
    const val MAX = 30

    /** Libellé du mix. */
    const val LIBELLE = "Mon mix"

    /**
     * La liste qu'on joue pour « Mon mix ».
     *
     * Écarte les morceaux [exclus] et les doublons (même artiste et même
     * titre), fait retenir 30 candidats par [RepliHumeur] selon [poids],
     * mélange le tout avec [hasard] et garde au plus [max] morceaux.
     *
     * Faute d'artiste ET de titre, la clé de doublon retombe sur l'id :
     * pas de clé commune qui écraserait tous les fichiers sans tags.
     */
    fun choisir(
        morceaux: List<Morceau>,
        poids: (Morceau) -> Double,
        exclus: Set<Long> = emptySet(),
        hasard: Random = Random.Default,
        max: Int = MAX,
    ): List<Morceau> {
        // Exclusion runs before deduplication, so an excluded copy cannot hide a playable
        // duplicate of the same song.
        val dispos = morceaux.filter { it.id !in exclus }
        val vus = HashSet<String>()
        // add returns false for a key already seen, so only the first morceau per key is kept, in
        // list order.
        val uniques = dispos.filter { vus.add(cleDoublon(it)) }
        // Shuffling comes after retenir, so take(max) keeps a random subset, not the head of the
        // order retenir returns.
        return RepliHumeur.retenir(uniques, 30, poids)
            .shuffled(hasard)
            .take(max)
    }

    private fun cleDoublon(m: Morceau): String = if (m.artiste.isBlank() && m.titre.isBlank()) {
        "#${m.id}"
    } else {
        Normalisation.cleAime(m.artiste, m.titre)
    }
}
