/*
 * Removes a track from a personal list through the store, keyed by list id and track cle; as a ()
 * -> Unit it serves directly as a click action.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ListePerso
import fr.talraria.acemymusic.coeur.TitreListe
import fr.talraria.acemymusic.donnees.StockListesPerso

/** Retirer un [TitreListe] d'une [ListePerso] via le [StockListesPerso]. */
internal class RetirerTitreAction(
    private val stock: StockListesPerso,
    private val listePerso: ListePerso,
    private val titre: TitreListe,
) : () -> Unit {
    override fun invoke() {
        stock.retirerTitre(listePerso.id, titre.cle)
    }
}
