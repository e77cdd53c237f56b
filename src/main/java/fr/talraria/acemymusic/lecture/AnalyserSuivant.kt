package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.donnees.FichierAAnalyser

/**
 * Analyse et coupe un morceau via [FileMaRadio.analyserEtCouper], puis laisse [fait] recevoir
 * l'item. Le début et la fin de l'analyse sont notés dans le journal des enchaînements, même en
 * cas d'erreur.
 */
suspend fun analyserSuivant(
    item: MediaItem,
    radio: FileMaRadio,
    morceau: Morceau,
    analyser: FichierAAnalyser?,
    fait: (MediaItem) -> Unit,
) {
    JournalEnchainements.analyseDebut(item.mediaId)
    // The finally closes the log entry opened above, even when analysis throws or the coroutine is
    // cancelled.
    try {
        radio.analyserEtCouper(item, morceau, analyser, fait)
    } finally {
        JournalEnchainements.analyseFin()
    }
}
