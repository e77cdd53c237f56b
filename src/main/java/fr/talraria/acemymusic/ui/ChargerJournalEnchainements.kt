package fr.talraria.acemymusic.ui

import android.content.Context
import fr.talraria.acemymusic.coeur.ResumeJournal
import fr.talraria.acemymusic.lecture.JournalEnchainements
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.ZoneId

/** Charge le journal et en calcule le résumé de la journée, sur un thread
 * d'entrées-sorties. */
internal suspend fun chargerJournalEnchainements(c: Context): String = withContext(Dispatchers.IO) {
    // The journal must be loaded before the summary is computed from it.
    JournalEnchainements.initialiser(c.filesDir)
    resumeDuJour()
}

/** Résumé du journal depuis le début de la journée (minuit, heure de l'appareil). */
private fun resumeDuJour(): String = ResumeJournal.texte(
    JournalEnchainements.toutes(),
    LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
)
