/*
 * Combines sources into one, queried in list order, its name joining theirs.
 */
package fr.talraria.acemymusic.lecture

class SourcesPochette(private val sources: List<SourcePochette>) : SourcePochette {
    override val nom = sources.joinToString(" puis ") { it.nom }

    override suspend fun chercher(artiste: String, titre: String): String? {
        // The first non-null answer wins, and later sources are not asked.
        for (source in sources) source.chercher(artiste, titre)?.let { return it }
        return null
    }
}
