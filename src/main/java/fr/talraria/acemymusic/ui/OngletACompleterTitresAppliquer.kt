/*
 * Filters and sorts the classes through RechercheACompleter.appliquer, passing two name lookups.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.coeur.RechercheACompleter

/**
 * A missing fiche or nom gives "", not null.
 */
internal fun titresAppliquer(base: List<Manquants.Classe>, q: String, tri: RechercheACompleter.Tri, vm: MaMusiqueViewModel, app: RadiosApp) =
    RechercheACompleter.appliquer(base, q, tri, vm::nomStation) { id -> app.locaux.fiche(id)?.nom.orEmpty() }
