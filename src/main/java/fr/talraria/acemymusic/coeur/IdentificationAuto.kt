package fr.talraria.acemymusic.coeur

/**
 * L'identification automatique des tags : pour chaque titre d'une liste, les tags et, si besoin,
 * la pochette (les deux en un écrit). Pure : le code concret lui passe des faits (propositions,
 * durée, droits d'écriture) et il répond une décision.
 */
object IdentificationAuto {

    /** Le seuil de durée du matching, en secondes. */
    const val ECART_DUREE_S = 10

    /** Le motif qui écarte ce titre de l'identification automatique, ou null s'il peut l'être. */
    fun exclusion(f: Fichier): String? = when {
        // The first matching case gives the motive, so a hand-set title that is also read-only
        // reports "réglé à la main".
        f.regleALaMain -> "réglé à la main"
        f.long -> "mix ou long enregistrement"
        f.lectureSeule != null -> "lecture seule"
        else -> null
    }

    /** Une durée absente ou ≤ 0 s est inconnue. */
    private fun dureeConnue(d: Double?): Boolean = d != null && d > 0

    /** La proposition a-t-elle des tags déjà refusés ? (titre, artiste et album, jugés par `DernierMot`) */
    private fun refusee(p: PropositionTags, refuses: Set<String>): Boolean =
        refuses.isNotEmpty() &&
            DernierMot.refuses(
                TagsConnus(titre = p.champs.titre, artiste = p.champs.artiste, album = p.champs.album),
                refuses,
            )

    /** L'issue pour un titre de la liste. */
    sealed interface Decision {
        /**
         * La proposition gardée et les tags choisis (pochette comprise si le fichier n'en a pas).
         * `ecritTags` faux : rien à écrire, c'est déjà réglé.
         */
        data class Retenue(val proposition: PropositionTags, val choix: ChoixTags, val ecritTags: Boolean) : Decision

        /** Hors lot : le titre reste à vérifier, avec son motif. */
        data class AVerifier(val motif: String) : Decision
    }

    /**
     * L'issue d'un titre. Sont écartées les propositions non confirmées par le son, de durée
     * inconnue ou différente, ou aux tags déjà refusés ; parmi les restantes, la mieux classée
     * l'emporte.
     */
    fun decider(
        actuels: ChampsTags,
        propositions: List<PropositionTags>,
        dureeFichierS: Double?,
        ecrivables: Set<ChampTag>,
        pochetteDansFichier: Boolean,
        refuses: Set<String> = emptySet(),
        anneeMax: Int? = null,
    ): Decision {
        // Each stage narrows the one before, and the first stage left empty picks the reported
        // motive: a proposal with refused tags but a wrong duration is reported for its duration.
        val avecSon = propositions.filter { SourcesTags.parLeSon(it) }
        if (avecSon.isEmpty()) return Decision.AVerifier("aucune proposition confirmée par le son")
        // The file duration is tested for each proposal, so a missing or zero file duration
        // empties this list whatever the proposals hold, and dureeDifferente never sees it.
        val durees = avecSon.filter { dureeConnue(it.duree?.toDouble()) && dureeConnue(dureeFichierS) }
            .filterNot { SourcesTags.dureeDifferente(it, dureeFichierS) }
        if (durees.isEmpty()) return Decision.AVerifier("durée inconnue ou différente de plus de $ECART_DUREE_S s")
        val utiles = durees.filterNot { refusee(it, refuses) }
        if (utiles.isEmpty()) return Decision.AVerifier("tags déjà refusés")

        // Ranking and ties are left to SourcesTags.trier; only its first entry is kept and the
        // other proposals are dropped.
        val gagnant = SourcesTags.trier(utiles, dureeFichierS).first()
        // Tous les champs de la proposition gagnante ; la pochette seulement si le fichier n'en a pas.
        val choix = ChoixTags(
            actuels = actuels,
            ecrivables = ecrivables,
            anneeMax = anneeMax,
        ).prendreTout(
            gagnant.copy(
                genres = emptyList(),
            ),
            avecPochette = !pochetteDansFichier,
        )
        // Rien à écrire si aucun champ ne change et qu'il n'y a pas de pochette à poser.
        val ecrit = ChampTag.entries.any { choix.modifie(it) } || choix.pochetteUrl != null
        return Decision.Retenue(gagnant, choix, ecrit)
    }

    /** Le compte rendu de fin : « N identifié(s) et rangé(s), V à vérifier ». */
    fun compteRendu(identifies: Int, aVerifier: Int): String =
        "$identifies ${accord("identifié", identifies)} et ${accord("rangé", identifies)}, " +
            "$aVerifier à vérifier"

    /** Les lignes des titres aux tags écrits mais non rangés. */
    fun lignesNonRanges(l: List<Pair<String, String>>): List<String> =
        l.map { (intitule, erreur) -> "tags écrits, non rangés : $intitule — $erreur" }

    /**
     * Only n above 1 takes the plural: 0 and 1 give "identifié", 2 gives "identifiés", so
     * compteRendu reads "0 identifié et rangé, 3 à vérifier".
     */
    private fun accord(mot: String, n: Int): String = if (n > 1) "${mot}s" else mot

    /** Les faits qui décident si un titre peut passer par l'identification automatique. */
    data class Fichier(
        /** Le titre est réglé à la main. */
        val regleALaMain: Boolean,
        /** Un mix ou un long enregistrement. */
        val long: Boolean,
        /** Le motif de lecture seule, ou null si le titre s'écrit. */
        val lectureSeule: String? = null,
    )
}
