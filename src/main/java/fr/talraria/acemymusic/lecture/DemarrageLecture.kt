package fr.talraria.acemymusic.lecture

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import fr.talraria.acemymusic.coeur.ChronoDemarrage
import fr.talraria.acemymusic.coeur.DemarrageDiffere
import fr.talraria.acemymusic.coeur.PrioriteEcoute

/**
 * Chrono du démarrage de la lecture et priorité d'écoute.
 *
 * Usage : `DemarrageLecture.toucher("morceau")` sur chaque geste utilisateur,
 * `DemarrageLecture.sonEntendu()` au premier son.
 *
 * `DemarrageLecture.ordre()` donne l'orchestrateur du démarrage différé avec le chrono
 * déjà rattaché, ses tâches étant postées sur le thread principal.
 */
object DemarrageLecture {
    /**
     * Tasks posted through this handler always run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Chrono du démarrage, sur l'horloge SystemClock ; son journal ne trace rien. */
    val chrono = ChronoDemarrage(
        horlogeMs = SystemClock::elapsedRealtime,
        sortie = { ligne -> },
    )

    /** Priorité d'écoute, sur la même horloge. */
    val priorite = PrioriteEcoute(
        horlogeMs = SystemClock::elapsedRealtime,
        dormir = { ms -> Thread.sleep(ms.toLong()) },
    )

    /**
     * Each gesture restarts the chrono under this label and signals a station request.
     */
    fun toucher(libelle: String) {
        chrono.commencer(libelle)
        priorite.stationDemandee()
    }
    fun sonEntendu() {
        chrono.sonEntendu()
        priorite.sonEntendu()
    }

    fun arret() = priorite.lectureArretee()

    fun ordre(): DemarrageDiffere {
        // Every call builds a new orchestrator, but all of them share the same chrono.
        return DemarrageDiffere(chrono) { main.post(it) }
    }
}
