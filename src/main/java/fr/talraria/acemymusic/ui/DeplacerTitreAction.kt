package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ListePerso
import fr.talraria.acemymusic.donnees.StockListesPerso

/** Monter d'un cran le titre en position [index] d'une [ListePerso]. */
internal class MonterTitre(
    private val stock: StockListesPerso,
    private val listePerso: ListePerso,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        stock.deplacerTitre(listePerso.id, index, index - 1)
    }
}

/** Descendre d'un cran le titre en position [index] d'une [ListePerso]. */
internal class DescendreTitre(
    private val stock: StockListesPerso,
    private val listePerso: ListePerso,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        stock.deplacerTitre(listePerso.id, index, index + 1)
    }
}
