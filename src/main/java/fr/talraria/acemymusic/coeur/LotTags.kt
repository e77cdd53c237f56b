package fr.talraria.acemymusic.coeur

/**
 * Choix automatique de tags pour un lot.
 * Un score inferieur a 85 ne debouche jamais sur un choix automatique.
 */
object LotTags {
    /**
     * Meilleure proposition fiable (score d'au moins 85), appliquée aux tags actuels.
     * Retourne null si elle ne modifie aucun champ et ne donne pas de nouveau nom.
     */
    fun choisir(
        actuels: ChampsTags,
        propositions: List<PropositionTags>,
        ecrivables: Set<ChampTag>,
        nomActuel: String? = null,
        dansBibliotheque: Boolean = false,
    ): ChoixTags? {
        // Proposals under 85 are dropped before ranking. Among equal top scores the first in the
        // list wins, and an empty result means no choice.
        val proposition = propositions.filter { it.score >= 85 }
            .maxByOrNull { it.score } ?: return null
        val choix = ChoixTags(
            actuels = actuels,
            ecrivables = ecrivables,
        ).prendreTout(proposition, false)
        // One changed field is enough. The file name is checked only when the tags alone change
        // nothing.
        if (ChampTag.values().any(choix::modifie)) return choix
        // Aucun champ modifié : le lot sert encore s'il corrige le nom du fichier.
        if (nomActuel != null && nom(choix, nomActuel,
                dansBibliotheque = dansBibliotheque).nouveau != null) return choix
        return null
    }

    /**
     * Nom de fichier proposé par un lot, à partir des tags du choix ; un nom
     * déjà pris (comparé en minuscules) reçoit un numéro à partir de 2.
     */
    fun nom(
        c: ChoixTags,
        nomActuel: String,
        pris: Set<String> = emptySet(),
        dansBibliotheque: Boolean = false,
    ): RenommageCorrection.Nom {
        return RenommageCorrection.nom(
            nomActuel = nomActuel,
            champs = c.resultat(),
            dansBibliotheque = dansBibliotheque,
            libre = { voulu ->
                var numero = 2
                var candidat = voulu
                while (candidat.lowercase() in pris && candidat != nomActuel) {
                    // Each try is built from voulu, so numbers never stack: the tries are 2, then
                    // 3. pris must hold lowercase names, and reaching the current name ends the
                    // loop.
                    candidat = RangementLot.avecNumero(voulu, numero)
                    numero++
                }
                candidat
            },
        )
    }

    /**
     * Only modified fields are listed, each mapped to its value in the choice.
     */
    fun valeurs(c: ChoixTags): Map<ChampTag, Any?> =
        ChampTag.values().filter(c::modifie).associateWith(c::valeur)
}
