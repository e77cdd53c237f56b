package fr.talraria.acemymusic.coeur

/** Le filtrage « Ma Radio » : calcule les exclusions des candidats selon les
 *  filtres actifs, sans rien écrire. */
object FiltrageMaRadio {

    val DUREES_MAX_MIN = listOf(6, 8, 10, 15, 20) // minutes
    val DUREES_MIN_S = listOf(30, 60, 90, 120)    // secondes

    /** Les exclusions des candidats selon [f] : vide si le filtrage est inactif.
     *  Chaque candidat garde la première raison trouvée ; parmi les doublons
     *  restants, seul le meilleur fichier est gardé. */
    fun exclusions(f: FiltresMaRadio, l: List<CandidatFiltre>): List<Exclusion> {
        if (!f.actif) return emptyList()
        val raisons = LinkedHashMap<Long, RaisonExclusion>()
        // raison checks in a fixed order, so each candidate keeps only the earliest matching
        // reason.
        for (c in l) raison(f, c)?.let { raisons[c.fiche.id] = it }
        if (f.doublons) {
            // Only candidates not yet excluded are grouped, by normalized artist and title key.
            for (groupe in l
                .filterNot { it.fiche.id in raisons }
                .groupBy {
                    val (artiste, titre) = it.fiche.identite
                    Normalisation.cleAime(artiste, titre)
                }
                .values
                .filter { it.size > 1 }) {
                val garde = MeilleurFichier.meilleur(groupe.map { it.fiche })?.id
                // If no best file is found, the whole group is excluded as DOUBLON.
                for (c in groupe) if (garde == null || c.fiche.id != garde)
                    raisons[c.fiche.id] = RaisonExclusion.DOUBLON
            }
        }
        // Output keeps the order of the input candidates.
        return l.mapNotNull { c ->
            raisons[c.fiche.id]?.let { r ->
                val (artiste, titre) = c.fiche.identite
                Exclusion(c.fiche.id, artiste, titre, r)
            }
        }
    }

    /** La première raison d'exclure [c], ou null. */
    fun raison(f: FiltresMaRadio, c: CandidatFiltre): RaisonExclusion? {
        // Quality codes are computed only when a filter needs them.
        val codes = if (f.suspects || f.versions) Qualite.codes(c.fiche) else emptySet()
        return if (!f.inclureLongs && c.long) RaisonExclusion.LONG
        else if (f.nonReconnus && !c.reconnu) RaisonExclusion.NON_RECONNU
        // Un fichier non mesuré (durée ≤ 0) n'est jamais exclu pour sa durée.
        else if (f.dureeMaxMin != null && c.fiche.dureeMs > f.dureeMaxMin * 60_000L)
            RaisonExclusion.TROP_LONG
        else if (f.dureeMinS != null &&
            c.fiche.dureeMs in 1 until f.dureeMinS * 1_000L
        ) RaisonExclusion.TROP_COURT
        else if (f.suspects && Qualite.suspect(codes)) RaisonExclusion.SUSPECT
        else if (f.versions &&
            (Qualite.Code.LIVE in codes || Qualite.Code.REMIX in codes)
        ) RaisonExclusion.VERSION
        else null
    }

    /** Le résumé lisible : le nombre d'exclusions par raison, dans l'ordre des
     *  raisons. */
    fun resume(l: List<Exclusion>): String =
        l.groupingBy { it.raison }.eachCount()
            .entries.sortedBy { it.key.ordinal }
            .joinToString(", ") { (raison, n) -> "$n ${raison.libelle}" }
}
