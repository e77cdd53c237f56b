/*
 * Collects each class's voulu.cle into a HashSet, which merges duplicates.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.Manquants

internal fun titresCles(base: List<Manquants.Classe>) =
    base.mapTo(HashSet()) { it.voulu.cle }
