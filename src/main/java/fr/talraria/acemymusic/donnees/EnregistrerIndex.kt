package fr.talraria.acemymusic.donnees

/** Enregistre l'index des pochettes choisies. */
class EnregistrerIndex(private val pochettes: StockPochettes) {
    /**
     * Writes the index as it now stands and returns whatever ecrireIndex returns.
     */
    suspend operator fun invoke() = pochettes.ecrireIndex()
}
