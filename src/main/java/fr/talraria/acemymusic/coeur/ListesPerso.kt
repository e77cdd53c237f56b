package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Listes personnelles d'aimes : des reperes de recherche, PAS des playlists de
 * lecture. Elles ne stockent que des cles d'identite (« artiste - titre ») : la
 * fiche est re-resolue contre les fiches de la bibliotheque, sans jamais figer une
 * copie perimee.
 */
@Serializable
data class ListesPerso(
    val listes: List<ListePerso> = emptyList(),
) {
    /** Resultat d'une resolution : les fiches encore dans la bibliotheque + le nombre
     *  de titres absents. */
    data class Resolution(val fiches: List<FicheBiblio>, val absents: Int)

    fun liste(id: String): ListePerso? = listes.firstOrNull { it.id == id }

    /** Cree une liste (en tete de liste). Le nom est dedoublonne et nettoye. L'id est
     *  fourni par l'appelant : les contraintes (liste max, nom vide) sont gerees ici. */
    fun creer(nom: String, titres: List<TitreListe>, maintenant: Long, id: String): Pair<ListesPerso, ListePerso>? {
        // At LISTES_MAX the caller gets null and the id it supplied is not used.
        if (listes.size >= LISTES_MAX) return null
        val nouvelle = ListePerso(
            id = id, nom = nomUnique(nom, sauf = null),
            titres = sansDoublons(deja = emptyList(), titres), creee = maintenant, modifiee = maintenant,
        )
        return copy(listes = listOf(nouvelle) + listes) to nouvelle
    }

    fun renommer(id: String, nom: String, maintenant: Long): ListesPerso =
        modifier(id) { it.copy(nom = nomUnique(nom, sauf = id), modifiee = maintenant) }

    fun supprimer(id: String): ListesPerso = copy(listes = listes.filterNot { it.id == id })

    /** Ajoute des titres (en fin de liste) sans doublons. Retourne la liste avec le
     *  nombre de titres reellement ajoutes. */
    fun ajouter(id: String, titres: List<TitreListe>, maintenant: Long): Pair<ListesPerso, Int> {
        // An unknown id leaves the lists unchanged and reports 0 additions.
        val avant = liste(id)?.titres ?: return this to 0
        val apres = sansDoublons(avant, titres)
        // The count is the growth of the list. For example, 3 titles plus 5 additions of which 2
        // are duplicates gives 6, so 3 is returned. A list already at TITRES_MAX returns 0.
        return modifier(id) { it.copy(titres = apres, modifiee = maintenant) } to (apres.size - avant.size)
    }

    fun retirerTitre(id: String, cle: String, maintenant: Long): ListesPerso =
        modifier(id) { l ->
            l.copy(titres = l.titres.filterNot { it.cle == cle }, modifiee = maintenant)
        }

    /** Reordonnancement des titres (de : index avant retrait ; vers : index apres
     *  retrait, borne a la liste). */
    fun deplacerTitre(id: String, de: Int, vers: Int, maintenant: Long): ListesPerso =
        modifier(id) { l ->
            l.copy(titres = deplacer(l.titres, de, vers), modifiee = maintenant)
        }

    /** Reordonnancement des listes elles-memes (meme convention). */
    fun deplacerListe(de: Int, vers: Int): ListesPerso = copy(listes = deplacer(listes, de, vers))

    /** Resout une liste contre les fiches de la bibliotheque, dans l'ordre de la
     *  liste. */
    fun resoudre(id: String, fiches: List<FicheBiblio>): Resolution {
        val liste = liste(id) ?: return Resolution(emptyList(), absents = 0)
        val index = indexer(fiches)
        val resolues = liste.titres.mapNotNull { index[it.cle] }
        // absents counts the titles whose key matches no fiche.
        return Resolution(resolues, absents = liste.titres.size - resolues.size)
    }

    fun serialiser(): String = JSON.encodeToString(serializer(), this)

    private fun modifier(id: String, f: (ListePerso) -> ListePerso): ListesPerso =
        copy(listes = listes.map { if (it.id == id) f(it) else it })

    /** Nom unique (casse ignoree), suffixe « (2) », « (3) »… au besoin. */
    private fun nomUnique(brut: String, sauf: String?): String {
        val base = brut.trim().replace(Regex("\\s+"), " ").take(NOM_MAX).ifEmpty { NOM_DEFAUT }
        // Excluding the renamed list itself lets it keep its own name, or change only its case,
        // without getting a suffix.
        val pris = listes.asSequence().filter { it.id != sauf }.map { it.nom.lowercase() }.toSet()
        if (base.lowercase() !in pris) return base
        // The sequence is infinite, but pris is finite, so first always ends. If "Rock" and "Rock
        // (2)" are taken, the result is "Rock (3)".
        return generateSequence(2) { it + 1 }
            .map { "$base ($it)" }
            .first { it.lowercase() !in pris }
    }

    companion object {
        /** Garde-fous sur le nombre de listes, de titres et la longueur des noms. */
        const val LISTES_MAX = 100
        const val TITRES_MAX = 2000
        const val NOM_MAX = 60
        const val NOM_DEFAUT = "Ma liste"

        /** Index « cle -> fiche » de la bibliotheque, premier titre pour les cles
         *  identiques. */
        fun indexer(fiches: List<FicheBiblio>): Map<String, FicheBiblio> {
            val index = HashMap<String, FicheBiblio>(fiches.size * 2)
            // putIfAbsent keeps the first fiche for a key, so later homonyms never replace it.
            for (f in fiches) index.putIfAbsent(CleTitre.cleAime(f.identite.first, f.identite.second), f)
            return index
        }

        /** Decode leniant : corps vide ou corrompu -> listes vides (l'acces aux
         *  listes ne doit jamais planter). */
        fun charger(texte: String?): ListesPerso {
            if (texte.isNullOrBlank()) return ListesPerso()
            return runCatching { JSON.decodeFromString(serializer(), texte) }
                .getOrElse { ListesPerso() }
        }

        private val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** Ajoute [ajouts] a [deja] en ignorant les cles deja presentes (ordre
         *  conserve) et les titres vides, dans la limite de [TITRES_MAX] : les titres
         *  en trop sont ecretes sans erreur. */
        private fun sansDoublons(deja: List<TitreListe>, ajouts: List<TitreListe>): List<TitreListe> {
            val vues = deja.mapTo(HashSet()) { it.cle }
            val fusion = ArrayList(deja)
            // Blank titles are skipped before their key is recorded, so a later non-blank title
            // with the same key is still accepted. The size check runs before vues.add, so once
            // the cap is reached no further key is recorded.
            for (t in ajouts) if (t.titre.isNotBlank() && fusion.size < TITRES_MAX && vues.add(t.cle)) fusion += t
            return fusion
        }

        fun <T> deplacer(l: List<T>, de: Int, vers: Int): List<T> {
            // An out-of-range de returns the list unchanged, with no error.
            if (de !in l.indices) return l
            val dedans = l.toMutableList()
            val element = dedans.removeAt(de)
            // vers is clamped against the list after removal. For example, [a, b, c] with de = 0
            // and vers = 9 gives [b, c, a].
            dedans.add(vers.coerceIn(0, dedans.size), element)
            return dedans
        }
    }
}
