// Stand-in, not the app's code: the free-text search of the catalogue of stubs/ (Catalogue.kt) that the stand-ins of
// YouTube Music, DuckDuckGo, iTunes and Deezer share: which recordings a search box's words name.
package stubs

import stubs.Catalogue.Enregistrement

object RechercheCatalogue {
    private fun mots(texte: String) = Catalogue.normaliser(texte).split(' ').filter { it.isNotEmpty() }

    /**
     * The recordings named by [q]: first those whose artist and title words are all in it, then those whose title
     * words are (words compared after [Catalogue.normaliser]; other words of the query, "cover" say, are ignored).
     */
    fun enregistrements(q: String): List<Enregistrement> {
        val dans = mots(q).toSet()
        if (dans.isEmpty()) return emptyList()
        fun tous(texte: String) = mots(texte).let { it.isNotEmpty() && dans.containsAll(it) }
        val titres = Catalogue.enregistrementsTous.filter { tous(it.titre) }
        val complets = titres.filter { e -> tous(e.artiste) || e.credits.any { tous(it.nom) } }
        return complets + (titres - complets.toSet())
    }
}
