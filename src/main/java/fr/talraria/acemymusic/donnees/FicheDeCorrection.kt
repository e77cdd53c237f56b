/*
 * Wraps a RangerCorrection as a plain function value, so callers needing an (Existant) -> Fiche
 * function can look up conflict records through it.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ConflitsNoms
import fr.talraria.acemymusic.coeur.RangementCorrection

/** Renvoie la fiche de conflit d'un existant, via [RangerCorrection.ficheDe]. */
internal class FicheDeCorrection(
    private val rangerCorrection: RangerCorrection,
) : (RangementCorrection.Existant) -> ConflitsNoms.Fiche {
    /**
     * Each call goes straight to ficheDe.
     */
    override fun invoke(existant: RangementCorrection.Existant): ConflitsNoms.Fiche =
        rangerCorrection.ficheDe(existant)
}
