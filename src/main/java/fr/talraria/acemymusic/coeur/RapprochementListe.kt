package fr.talraria.acemymusic.coeur

import fr.talraria.contrat.mymusic1.ListeDemandee

/**
 * Une liste DEMANDÉE reçoit les morceaux portant le même titre.
 *
 * Pur : aucune I/O.
 */
object RapprochementListe {

    /** @return un par titre demandé, au plus, dans l'ordre de la liste. */
    fun trouver(liste: ListeDemandee, morceaux: List<Morceau>): List<Morceau> {
        if (morceaux.isEmpty()) return emptyList()
        val parTitre = morceaux.groupBy { Correspondance.titre(it.titre) }
        // chaque morceau ne sert qu'une fois : deux demandes pour le même titre
        // ne réclament pas les deux la même version suivie
        val déjàPris = mutableSetOf<Long>()
        // Requests with no match are dropped, so the result can be shorter than liste.titres.
        return liste.titres.mapNotNull { demande ->
            parTitre[Correspondance.titre(demande.titre)].orEmpty()
                .sortedBy { it.id }
                .firstOrNull {
                    // A track already given to an earlier request is excluded.
                    it.id !in déjàPris &&
                        Correspondance.correspond(demande.interprete, demande.titre, it.artiste, it.titre) &&
                        // la version (remix ou non) doit être compatible avec la demande
                        CandidatsAssociation.remixCompatible(demande.titre, it.titre)
                }?.also { déjàPris.add(it.id) }
        }
    }
}
