package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.room.Room
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DiffusionHistorique
import fr.talraria.acemymusic.coeur.EcouteRotation
import fr.talraria.acemymusic.coeur.HistoriqueMaRadioStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Porte d'entrée de l'historique « Ma radio » (base Room).
 *
 * Instance partagée via [Companion.de]. [noter] ajoute une diffusion et purge,
 * au plus une fois par heure, ce qui dépasse la rétention réglée.
 */
class HistoriqueMaRadio(context: Context) {

    private val app = context.applicationContext

    @Volatile private var dernierePurge = 0L

    /** Incrémenté à chaque modification ; l'écran se recharge dessus. */
    val version: StateFlow<Int>
        get() = versionFlux
    private val versionFlux = MutableStateFlow(0)

    private val base: BaseHistoriqueMaRadio by lazy {
        Room.databaseBuilder(app, BaseHistoriqueMaRadio::class.java, "ma_radio_historique.db")
            .addMigrations(MigrationHistorique.MIGRATION_1_2)
            .build()
    }

    /**
     * Enregistre une diffusion. Purge les entrées au-delà de la rétention,
     * au plus une fois par heure. Retourne la version d'avant l'ajout.
     */
    suspend fun noter(d: DiffusionMaRadio): Int = withContext(Dispatchers.IO) {
        base.diffusions().ajouter(d)
        // d.debut is in seconds. The first call always purges because dernierePurge starts at 0.
        // After that, a purge runs only when this entry starts more than an hour after the last
        // one.
        if (d.debut - dernierePurge > 3_600) {
            dernierePurge = d.debut
            // With the 365-day default, this deletes entries older than d.debut - 31_536_000 s.
            base.diffusions().purger(d.debut - joursRetention() * 86_400L)
        }
        // The postfix increment yields the old value, which becomes the return value. It is bumped
        // even when the purge removed nothing.
        versionFlux.value++
    }

    /**
     * Borne la rétention demandée, supprime ce qui la dépasse et prévient
     * l'écran si des lignes ont été supprimées.
     */
    suspend fun purger(jours: Int): Int = withContext(Dispatchers.IO) {
        val maintenant = System.currentTimeMillis() / 1000
        // This is set before purging, so noter skips its own purge for the next hour after a
        // manual one.
        dernierePurge = maintenant
        val supprimees = base.diffusions()
            .purger(maintenant - HistoriqueMaRadioStats.bornerJours(jours).toLong() * 86_400)
        // The version only moves when rows actually went, so the screen does not reload for
        // nothing.
        if (supprimees > 0) versionFlux.value += 1
        supprimees
    }

    /** Complète le pivot des diffusions sans clé. */
    suspend fun completerCles(cleDe: (diffId: Long) -> String?): Int =
        withContext(Dispatchers.IO) {
            val dao = base.diffusions()
            dao.idsSansCle().sumOf { id ->
                val diffId = id.toLongOrNull() ?: return@sumOf 0
                cleDe(diffId)?.let { dao.fixerCle(id, it) } ?: 0
            }
        }

    /** Remplace en masse un pivot par un autre. */
    suspend fun remplacerCle(avant: String, apres: String): Int =
        withContext(Dispatchers.IO) { base.diffusions().remplacerCle(avant, apres) }

    /** Toutes les entrées. */
    suspend fun toutes(): List<DiffusionMaRadio> = withContext(Dispatchers.IO) {
        base.diffusions().toutes()
    }

    /** Diffusions sur les 24 h qui suivent [debutJour]. */
    suspend fun jour(debutJour: Long): List<DiffusionMaRadio> = withContext(Dispatchers.IO) {
        // The window is a fixed 86 400 s, not a calendar day, so a day with a clock change is not
        // matched exactly.
        base.diffusions().entre(debutJour, debutJour + 86_400)
    }

    /** Rétention réglée en jours (365 par défaut), lue depuis les réglages. */
    private fun joursRetention(): Int =
        (app as? RadiosApp)
            ?.reglages?.historiqueMaRadioJours?.value ?: JOURS_DEFAUT

    suspend fun pourRotation(): List<EcouteRotation> =
        toutes().map {
            EcouteRotation(
                it.debut, it.artiste, it.titre, it.album, it.passe,
            )
        }

    suspend fun entrees():
        List<DiffusionHistorique> =
        toutes().map { it.entree() }

    companion object {
        /** En deçà (en secondes), un morceau est qualifié de passé. */
        const val PASSE_S = 30.0

        /** Rétention par défaut, en jours. */
        const val JOURS_DEFAUT = 365

        /** Qualifie une écoute. */
        fun issue(fini: Boolean, arret: Boolean, ecouteS: Double, repris: Boolean = false): String =
            when {
                // Order matters: fini wins over arret, and ecouteS is only consulted when the
                // track was neither finished nor stopped.
                fini && repris -> "repris"
                fini -> "entier"
                arret -> "arret"
                ecouteS < PASSE_S -> "passe"
                else -> "suivant"
            }

        @Volatile private var instance: HistoriqueMaRadio? = null

        /**
         * Double-checked locking. Only the first caller's context is kept, reduced to its
         * application context.
         */
        fun de(c: Context): HistoriqueMaRadio =
            instance ?: synchronized(this) { instance ?: HistoriqueMaRadio(c).also { instance = it } }
    }
}
