package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.TitreSansPochette

/** Marque un titre « sans pochette » depuis la synchro : retire d'abord la
 *  pochette choisie qui porte la même clé commune, s'il y en a une, puis
 *  inscrit le titre parmi ceux sans pochette. */
class MarquerDepuisSynchro(
    private val pochettes: StockPochettes, private val cleCommune: String,
    private val artiste: String, private val titre: String, private val le: Long,
) {
    suspend operator fun invoke() {
        // Only the first match is removed; other entries with the same common key stay.
        val trouvee = pochettes._choisies.value.entries.firstOrNull {
            pochettes.cleCommune(it.value.artiste, it.value.titre) == cleCommune
        }
        if (trouvee != null) {
            val cle = trouvee.key
            pochettes.fichier(cle).delete()
            pochettes._choisies.value = pochettes._choisies.value - cle
            pochettes.ecrireIndex()
        }
        // Adding the pair replaces any earlier entry under the same common key.
        pochettes._sansPochette.value =
            pochettes._sansPochette.value + (cleCommune to TitreSansPochette(artiste, titre, le))
        pochettes.ecrireSansPochette()
    }
}
