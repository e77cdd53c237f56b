package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.donnees.DepotFiches
import fr.talraria.acemymusic.reseau.ClientTiers

/** Mur : fiches et client tiers. */
interface DependancesMur {
    /**
     * Getter only; whether the instance is cached depends on the implementation.
     */
    val tiers: ClientTiers
    val fiches: DepotFiches
}
