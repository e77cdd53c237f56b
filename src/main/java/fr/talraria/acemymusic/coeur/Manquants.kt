package fr.talraria.acemymusic.coeur

/**
 * La logique pure des Manquants : le périmètre des titres voulus et leur classement par état.
 */
object Manquants {

    /** Fenêtre, en jours, des titres entendus pris en compte. */
    const val JOURS_ENTENDUS = 30

    enum class Origine(val libelle: String) { AIME("aimé"), VALIDE("validé"), ENTENDU("entendu") }

    data class Voulu(
        val artiste: String,
        val titre: String,
        val station: String?,
        val le: Long,
        val origine: Origine,
        /** Nombre de passages récents sur une radio favorite, calculé par [perimetre]. */
        val diffusions: Int = 0,
    ) {
        /** La clé normalisée artiste + titre. */
        val cle: String
            get() = Normalisation.cleAime(artiste, titre)
    }

    /** Une ligne de la liste, avec son état calculé. */
    data class Classe(val voulu: Voulu, val etat: EtatTitre)

    /** La liste classée et ses compteurs. */
    data class Etat(
        val aObtenir: List<Classe>,
        val aAssocier: List<Classe>,
        val enAttente: List<Classe>,
        /** Nombre de titres déjà présents (comptés, non listés). */
        val presents: Int,
    ) {
        val total: Int
            get() = aObtenir.size + aAssocier.size + enAttente.size + presents

        /**
         * Titles to associate are not counted as missing; they are exposed apart as probables.
         */
        val manquants: Int
            get() = aObtenir.size + enAttente.size

        val probables: List<Classe>
            get() = aAssocier

        companion object {
            val VIDE = Etat(emptyList(), emptyList(), emptyList(), 0)
        }
    }

    /**
     * Le périmètre : les aimés, les validés et les entendus récents sur une radio favorite.
     * Dédoublonnés par clé : la première origine rencontrée garde la clé, remplacée seulement par
     * une entrée plus récente de même origine. Triés du plus récent au plus ancien.
     */
    fun perimetre(
        aimes: List<Voulu>,
        valides: List<Voulu>,
        entendus: List<Voulu>,
        favoris: Set<String>,
        ignores: Set<String>,
        depuisS: Long,
    ): List<Voulu> {
        // Merge order matters: aimés, then validés, then entendus. An entry of another origin
        // never takes an existing key, even if it is more recent. An entry of the same origin
        // replaces it only when strictly newer. Entendus with a null station never pass the
        // favorites filter.
        val brut = mutableMapOf<String, Voulu>()
        (aimes + valides +
            entendus.filter { it.station in favoris && it.le >= depuisS })
            .filter { it.titre.isNotBlank() && it.cle !in ignores }
            .forEach { m ->
                val ancien = brut[m.cle]
                if (ancien == null ||
                    (ancien.origine == m.origine && m.le > ancien.le)
                ) brut[m.cle] = m
            }
        // Nombre de passages récents de chaque titre sur les radios favorites.
        val die = entendus.toList()
            .filter { it.station in favoris && it.le >= depuisS && it.titre.isNotBlank() }
            .groupingBy { it.cle }.eachCount()
        // Every recent favorite hearing of the key is counted, even when an aimé or validé holds
        // it. Keys never heard keep 0. Sorting uses the kept entry's own date.
        return brut.values.map { m -> die[m.cle]?.let { m.copy(diffusions = it) } ?: m }
            .sortedByDescending { it.le }
    }

    /**
     * Classe le périmètre selon l'état rendu par [etat] ; les titres qui ne sont ni à obtenir,
     * ni à associer, ni en attente sont comptés comme présents.
     */
    fun classer(voulus: List<Voulu>, etat: (Voulu) -> EtatTitre): Etat {
        val obtenir = mutableListOf<Classe>()
        val aassocier = mutableListOf<Classe>()
        val enattente = mutableListOf<Classe>()
        var stones = 0
        voulus.forEach { m ->
            val e = etat(m)
            // AObtenir is matched by equality and the others by type. Any other state counts as
            // present.
            when (e) {
                EtatTitre.AObtenir -> obtenir.add(Classe(m, e))
                is EtatTitre.AAssocier -> aassocier.add(Classe(m, e))
                is EtatTitre.EnAttente -> enattente.add(Classe(m, e))
                else -> stones++
            }
        }
        return Etat(obtenir, aassocier, enattente, stones)
    }
}
