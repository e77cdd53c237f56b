package fr.talraria.acemymusic.coeur

import java.text.Collator
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenComparator

/**
 * Recherche de titres : dans la bibliothèque locale, et requête du
 * catalogue de titres du serveur.
 */
object RechercheTitres {

    /** Délai de frappe (ms) avant de lancer la recherche. */
    const val DELAI_FRAPPE_MS = 300L

    /** Combien d'entrées une page affiche. */
    const val PAGE = 20

    /** Pagination côté client : les [pages] premières pages de [l]. */
    fun <T> page(l: List<T>, pages: Int): List<T> = Pagination.page(l, pages, PAGE)

    /** Libellé du bouton "voir plus", ou null s'il ne reste rien à afficher :
     *  le libellé de la pagination, avec "Voir plus" au lieu de "Afficher plus". */
    fun voirPlus(total: Int, pages: Int): String? =
        if (Pagination.restants(total, pages, PAGE) <= 0) null
        else Pagination.libelle(total, pages, PAGE).replace("Afficher plus", "Voir plus")

    /** Nombre minimal de caractères (hors espaces) d'une saisie recherchée. */
    const val SEUIL = 2

    /** Requête normalisée du catalogue de titres, ou null si la saisie a
     *  moins de [SEUIL] caractères hors espaces. */
    fun requete(saisie: String): String? {
        val n = Recherche.normaliser(saisie)
        return if (n.replace(" ", "").length < SEUIL) null else n
    }

    /** Clé de regroupement d'un titre de bibliothèque : clé album
     *  (cleTitre) quand le titre n'a pas de correspondance canonique ;
     *  sinon artiste canonique (à défaut normalisé) et titre canonique. */
    fun cle(artiste: String, titre: String): String {
        val slug = Correspondance.titre(titre)
        // With no canonical title, the key falls back to cleTitre, so unmatched titles group only
        // by that key.
        if (slug.isEmpty()) return Normalisation.cleTitre(artiste, titre)
        val premierOrig = Correspondance.artistes(artiste).firstOrNull()
            ?: Recherche.normaliser(artiste)
        return premierOrig + "|" + slug
    }

    /** Vrai si chaque mot cherché est retrouvé dans le foin, de façon
     *  stricte ou tolérante (typo) selon [tolerant]. */
    private fun trouve(foin: String, mots: List<String>, tolerant: Boolean) =
        mots.all { Recherche.contient(foin, it, tolerant) }

    /** Filtre commun : correspondance stricte, à défaut tolérante. */
    private fun <T> filtrer(l: List<T>, mots: List<String>, foin: (T) -> String): List<T> {
        // Each haystack is normalised once and reused by both passes.
        val prepare = l.map { it to Recherche.normaliser(foin(it)) }
        // The tolerant pass runs only when the strict pass finds nothing, so approximate matches
        // never mix with exact ones.
        return (prepare.filter { trouve(it.second, mots, false) }.takeIf { it.isNotEmpty() }
            ?: prepare.filter { trouve(it.second, mots, true) }).map { it.first }
    }

    /** Vrai si chaque mot cherché commence un mot du texte normalisé. */
    internal fun debutDeMot(texte: String, mots: List<String>): Boolean {
        val terms = Recherche.normaliser(texte).split(' ')
        // With an empty word list, every text counts as a match.
        return mots.all { m -> terms.any { it.startsWith(m) } }
    }

    /** Recherche locale de titres. Correspondance stricte puis tolérante via
     *  filtrer, groupement par [cle] ; tri : les titres dont les mots
     *  commencent par la saisie en tête, puis par titre, puis par artiste. */
    fun locaux(fiches: List<FicheBiblio>, saisie: String): List<TitreTrouve> {
        val mots = Recherche.mots(saisie)
        // The threshold counts non-space characters, so "a b" (two letters) is searched but " x "
        // returns nothing.
        if (requete(saisie) == null) return emptyList()
        return filtrer(fiches, mots) {
            listOf(it.identite.first, it.identite.second, it.album, it.nom).joinToString(" ")
        }.groupBy { cle(it.identite.first, it.identite.second) }.map { (cle, fs) ->
            val f0 = fs.first()
            TitreTrouve(f0.identite.first, f0.identite.second, cle, fs.map { it.id }, f0.album)
        }.sortedWith(compareBy<TitreTrouve> { if (debutDeMot(it.artiste + " " + it.titre, mots)) 0 else 1 }
            .thenComparator { a, b -> alpha.compare(a.titre, b.titre) }
            .thenComparator { a, b -> alpha.compare(a.artiste, b.artiste) })
    }

    /** Collateur alphabétique français, ignorant accents et casse. */
    private val alpha: Collator =
        Collator.getInstance(Locale.FRENCH).apply {
            // At primary strength, titres differing only by accents or case compare equal, so
            // their order falls to the artiste comparison.
            strength = Collator.PRIMARY
        }
}
