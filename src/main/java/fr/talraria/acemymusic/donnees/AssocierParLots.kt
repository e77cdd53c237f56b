/*
 * Associates wanted titles in batches with the local files their suggestions point to. Classes in
 * the AAssocier state are filtered, each paired with its suggestion, and the list is handed to
 * TraitementParLots.traiter. That call runs the block once per lot. Each lot resolves suggestion
 * files to local URIs, persists them through associerLot and reports how many it built.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.CandidatsAssociation
import fr.talraria.acemymusic.coeur.EcouteCandidat
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.coeur.TraitementParLots
import fr.talraria.acemymusic.lecture.LecteurExtrait

import kotlinx.coroutines.yield

/** Associe par lots les manquants à associer : les seuls candidats sûrs si
 * surs, sinon ceux dont la source est associable d'après l'écoute. */
internal suspend fun associerParLots(
    titres: DepotEtatTitres,
    classes: List<Manquants.Classe>,
    surs: Boolean,
    progression: (TraitementParLots.Progression) -> Unit,
): Int {
    // Classes in any other state are dropped here.
    val candidats = classes
        .mapNotNull { classe ->
            (classe.etat as? EtatTitre.AAssocier)?.let { classe.voulu to it }
        }
        .filter { (_, aAssocier) ->
            if (surs) {
                // In sure mode a class passes only if surSeul accepts its whole candidate list.
                CandidatsAssociation.surSeul(aAssocier.candidats)
            } else {
                // Otherwise the decision rests on the suggestion's source and on whether its file
                // has already been listened to.
                EcouteCandidat.associable(
                    aAssocier.suggestion.source,
                    LecteurExtrait.estEcoute(aAssocier.suggestion.fichier),
                )
            }
        }
        .map { (voulu, aAssocier) -> voulu to aAssocier.suggestion }

    // The block calls yield before each lot, so cancellation is checked and other coroutines can
    // run between lots.
    return TraitementParLots.`traiter`(
        candidats, progression = progression,
    ) { lot, entourage ->
        yield()
        // A suggestion is skipped when its file has no local record or that record has no URI.
        val associations = lot.mapNotNull { (voulu, suggestion) ->
            val fiche = titres.app.locaux.`fiche`(suggestion.fichier)
            val uri = fiche?.uri
            if (uri != null) IndexMusiqueLocale.AAssocier(
                voulu.artiste,
                voulu.titre,
                uri,
                suggestion.source.code,
                suggestion.confiance.code,
            ) else null
        }
        // Persiste les associations du lot.
        titres.app.locaux.associerLot(associations, entourage)
        // The lot may have held more pairs than this count, since skipped suggestions are not
        // counted.
        associations.size
    }
}
