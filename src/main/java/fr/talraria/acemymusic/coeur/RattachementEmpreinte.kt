package fr.talraria.acemymusic.coeur

object RattachementEmpreinte {

    /** Un fichier, son titre connu éventuel, sa durée et son empreinte. */
    class FichierEmpreinte(
        val id: Long,
        val titre: SuggestionsAssociation.Titre?,
        val dureeMs: Long,
        val empreinte: IntArray
    )

    /**
     * Pour chaque fichier sans titre, le titre d'un fichier connu de durée
     * voisine auquel la comparaison d'empreintes le rattache.
     */
    fun titresParEmpreinte(
        l: List<FichierEmpreinte>
    ): Map<Long, SuggestionsAssociation.Titre> {
        /**
         * Candidates are handed over in increasing duration order.
         */
        val connus = l.filter { it.titre != null }.sortedBy { it.dureeMs }
        val trouvailles = HashMap<Long, SuggestionsAssociation.Titre>()
        for (fichier in l) {
            if (fichier.titre != null) continue
            val candidats = connus.filter {
                // At 180000 ms, a known file at 185000 ms is compared, while one at 187000 ms is
                // not.
                Math.abs(it.dureeMs - fichier.dureeMs) <= ECART_MS && it.id != fichier.id
            }.associate { it.id to it.empreinte }
            // With no known file close enough in duration, the file gets no title.
            if (candidats.isEmpty()) continue

            val sur = ComparaisonChromaprint.rattacher(fichier.empreinte, candidats) ?: continue
            trouvailles[fichier.id] = connus.first { it.id == sur.first }.titre ?: continue
        }
        return trouvailles
    }

    /**
     * Le rattachement qu'autorise l'empreinte, ou rien.
     */
    fun decider(
        candidats: List<Rattachement.Attente>,
        comparaisons: Map<Rattachement.Attente, ComparaisonChromaprint.Resultat?>,
        reconnu: Titre?
    ): Rattachement.Decision? {
        // Un seul candidat dont la comparaison est sûre : c'est lui.
        val sures = candidats.filter { comparaisons[it]?.sure == true }
        // Two or more sure comparisons are ambiguous and fall through. A candidate without a
        // comparison never counts as sure.
        if (sures.size == 1) return Rattachement.Decision(
            sures[0], Rattachement.Certitude.SURE, RAISON_CHROMAPRINT
        )

        // Sinon, le titre reconnu à l'écoute, s'il désigne un seul candidat.
        if (reconnu == null || reconnu.titre.isBlank()) return null
        val identifies = candidats.filter {
            Correspondance.correspond(it.artiste, it.titre, reconnu.artiste, reconnu.titre)
        }
        // No match, or several matches, give no decision.
        return if (identifies.size == 1)
            Rattachement.Decision(identifies[0], Rattachement.Certitude.SURE, RAISON_ACE)
        else null
    }

    /** Écart de durée maximal entre deux fichiers comparés. */
    const val ECART_MS = 6_000L

    const val RAISON_CHROMAPRINT = "même empreinte que le fichier déjà associé"
    const val RAISON_ACE = "reconnu par l'empreinte du titre entendu"
}
