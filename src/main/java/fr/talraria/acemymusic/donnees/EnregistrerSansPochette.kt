/*
 * Persists the map of titles without a cover through the shared store.
 */
package fr.talraria.acemymusic.donnees

class EnregistrerSansPochette(private val pochettes: StockPochettes) {
    suspend operator fun invoke() = pochettes.ecrireSansPochette()
}
