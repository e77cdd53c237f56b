package fr.talraria.acemymusic.donnees

import android.content.Context

import fr.talraria.acemymusic.coeur.menage.EtatMigrationRangee

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mémorise la décision au sujet de la migration de rangement.
 *
 * `null` tant qu'aucune décision n'est prise ; l'entrée dans l'onglet la passe à vue,
 * par [vue].
 */
class DepotMigrationRangee(contexte: Context) {

    private val prefs = contexte.getSharedPreferences("menage", Context.MODE_PRIVATE)

    private val _etat = MutableStateFlow(EtatMigrationRangee.lire(prefs.getString(CLE, null)))
    val etat: StateFlow<EtatMigrationRangee?> = _etat.asStateFlow()

    /** Marque la migration comme vue si aucune décision n'est encore prise. */
    fun vue() {
        // This only moves from no decision to VUE, so it never overwrites ECARTEE.
        if (_etat.value == null) fixer(EtatMigrationRangee.VUE)
    }

    fun ecarter() = fixer(EtatMigrationRangee.ECARTEE)

    /**
     * This returns to VUE even after ecarter.
     */
    fun rappeler() = fixer(EtatMigrationRangee.VUE)

    private fun fixer(e: EtatMigrationRangee) {
        // Preferences are written before the flow is updated, and the disk write is asynchronous.
        prefs.edit().putString(CLE, e.name).apply()
        _etat.value = e
    }

    private companion object {
        const val CLE = "migration_rangee_34"
    }
}
