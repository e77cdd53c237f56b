package fr.talraria.acemymusic.donnees

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Retire la pochette choisie d'un titre : oubli en cache, fichier, entrée, puis réécriture de l'index. */
internal suspend fun StockPochettes.retirer(artiste: String, titre: String, cle: String) {
    // Runs on the IO dispatcher; the entry is dropped before ecrireIndex so the rewritten index no
    // longer lists this key.
    withContext(Dispatchers.IO) {
        cache?.oublierTitre(artiste, titre)
        fichier(cle).delete()
        _choisies.value = _choisies.value - cle
        ecrireIndex()
    }
}
