package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.TitreSansPochette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Retire la pochette choisie précédente (fichier + entrée + index) s'il y en a une, puis
 *  consigne le titre comme sans pochette. */
internal suspend fun StockPochettes.utiliserRadio(
    cle: String,
    artiste: String,
    titre: String,
    le: Long,
) {
    withContext(Dispatchers.IO) {
        // With no chosen cover for this key, the index is left untouched.
        if (cle in _choisies.value) {
            fichier(cle).delete()
            _choisies.value = _choisies.value - cle
            ecrireIndex()
        }
        // Keyed by cleCommune, so a repeat for the same artist and title replaces the earlier
        // entry and its time.
        _sansPochette.value = _sansPochette.value +
            (cleCommune(artiste, titre) to TitreSansPochette(artiste, titre, le))
        ecrireSansPochette()
    }
}
