package fr.talraria.acemymusic.coeur.importation

import fr.talraria.acemymusic.coeur.CandidatsAssociation
import fr.talraria.acemymusic.coeur.Correspondance
import fr.talraria.acemymusic.coeur.Morceau

/** Rapprochement local d'un titre importé vers un morceau de la bibliothèque :
 *  artiste ET titre doivent correspondre, via la même détection remix que
 *  l'association locale. Chaque morceau n'est attribué qu'une fois. */
object RapprochementImport {
    fun fichiers(titres: List<TitreListe>, morceaux: List<Morceau>): List<Morceau?> {
        // With an empty library, every title is unmatched and the result keeps one entry per
        // title.
        if (morceaux.isEmpty()) return titres.map { null }
        // morceaux indexés par titre normalisé, ordonnés par id → gagnant stable
        val parTitre = LinkedHashMap<String, MutableList<Morceau>>()
        // Only morceaux sharing the normalized title key are ever compared.
        for (m in morceaux) parTitre.getOrPut(Correspondance.titre(m.titre)) { mutableListOf() }.add(m)

        // Ids already attributed. A repeated title gets another morceau or null, never the same
        // one twice.
        val consommes = HashSet<Long>()
        return titres.map { t ->
            if (t.introuvable) return@map null
            val bucket = parTitre[Correspondance.titre(t.titre)] ?: return@map null
            // Sorting by id makes the lowest matching id win, whatever the library order.
            val trouve = bucket.sortedBy { it.id }.firstOrNull { m ->
                m.id !in consommes
                    && Correspondance.correspond(t.artiste, t.titre, m.artiste, m.titre)
                    && CandidatsAssociation.remixCompatible(t.titre, m.titre)
            }
            if (trouve != null) consommes += trouve.id
            trouve
        }
    }
}
