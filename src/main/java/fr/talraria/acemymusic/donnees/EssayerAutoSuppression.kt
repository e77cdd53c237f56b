/*
 * Deletes the key's auto cover file, then rewrites the auto index.
 */
package fr.talraria.acemymusic.donnees

class EssayerAutoSuppression(private val pochettes: StockPochettes, private val cle: String) {
    suspend operator fun invoke() { pochettes.fichierAuto(cle).delete(); pochettes.ecrireAuto() }
}
