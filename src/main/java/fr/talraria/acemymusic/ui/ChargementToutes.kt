package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.EntreeJournal
import fr.talraria.acemymusic.lecture.JournalEnchainements
import kotlinx.coroutines.CoroutineScope

/** Charge toutes les entrées du journal des enchaînements. */
private class ChargementToutes {
    /** Toutes les entrées du journal. */
    suspend operator fun CoroutineScope.invoke(): List<EntreeJournal> = JournalEnchainements.toutes()
}
