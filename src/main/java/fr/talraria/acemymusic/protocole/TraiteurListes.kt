package fr.talraria.acemymusic.protocole

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.RapprochementListe
import fr.talraria.contrat.mymusic1.Contexte
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse

/**
 * Reçoit une [ListeDemandee] et répond : refus si la liste ne trouve pas
 * assez de titres dans la bibliothèque, sinon la suite s'en charge.
 *
 * Les morceaux sont lus au moment de la demande, pas à la construction :
 * la bibliothèque peut évoluer sans que le traiteur soit recréé.
 */
class TraiteurListes(
    private val morceaux: () -> List<Morceau>,
    private val suite: SuiteDeLaListe,
    private val journal: (String) -> Unit = {},
) {
    fun traiter(liste: ListeDemandee): Reponse {
        // The library is read once per request, so the logs, the matching and the decision all use
        // the same list.
        val morceauxBibliotheque = morceaux()
        journal(
            "réception : contexte ${liste.contexte.code}, ${liste.titres.size} titre(s), " +
                "station ${liste.station ?: "—"}",
        )
        val trouves = RapprochementListe.trouver(liste, morceauxBibliotheque)
        journal(
            "rapprochement : ${trouves.size} titre(s) trouvé(s) sur ${liste.titres.size}, " +
                "bibliothèque de ${morceauxBibliotheque.size} morceau(x)",
        )
        // Aucune correspondance, mais la bibliothèque n'est pas vide :
        // Mon mix à la place.
        if (trouves.isEmpty() && morceauxBibliotheque.isNotEmpty() && liste.contexte in MIX_A_LA_PLACE) {
            journal("décision : acceptée, $MOTIF_MIX_A_LA_PLACE")
            suite.bibliotheque(liste)
            // The count is 0 because the titles are not passed on. suite.bibliotheque takes over
            // instead of suite.traiter.
            return Reponse.acceptee(0)
        }
        // This must stay after the Mon mix case. Otherwise a nearby playlist with no match in a
        // non-empty library would be refused. A radio has minimum 0, so it always passes, even
        // with nothing found.
        if (trouves.size < minimum(liste.contexte)) {
            journal(
                "décision : refusée ($MOTIF_AUCUN_TITRE) : ${trouves.size} titre(s) trouvé(s), " +
                    "${minimum(liste.contexte)} exigé(s)",
            )
            return Reponse.refusee(MOTIF_AUCUN_TITRE)
        }
        journal("décision : acceptée, ${trouves.size} titre(s) de la liste")
        suite.traiter(liste, trouves)
        return Reponse.acceptee(trouves.size)
    }

    // For PLAYLIST_PROCHE, 4 titles found gives a refusal and 5 an acceptance. Other contexts,
    // apart from the radio, need only 1.
    private fun minimum(contexte: Contexte): Int = when (contexte) {
        Contexte.PLAYLIST_PROCHE -> MIN_PLAYLIST_PROCHE
        // Une radio ne se refuse pas.
        Contexte.PLAYLIST_RADIO -> 0
        else -> 1
    }

    companion object {
        /** Nombre de titres exigés pour une liste proche. */
        const val MIN_PLAYLIST_PROCHE = 5

        const val MOTIF_ARRIERE_PLAN = "arriere_plan"

        /** Motif de refus quand trop peu de titres sont trouvés. */
        const val MOTIF_AUCUN_TITRE = "aucun_titre"

        const val MOTIF_LISTE_INVALIDE = "liste_invalide"

        /** Décision journalisée quand Mon mix remplace la liste. */
        const val MOTIF_MIX_A_LA_PLACE =
            "attente : aucun titre de la radio dans la bibliothèque, Mon mix à la place"

        /** Contextes où Mon mix remplace une liste dont aucun titre n'est trouvé. */
        val MIX_A_LA_PLACE = setOf(Contexte.ATTENTE_COUPURE, Contexte.PLAYLIST_PROCHE)
    }
}
