package fr.talraria.acemymusic.protocole

import android.util.Log

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.contrat.mymusic1.ContratInvalide
import fr.talraria.contrat.mymusic1.Reponse
import fr.talraria.contrat.mymusic1.Xspf

/**
 * Traitement côté acceptant d'une liste proposée en XSPF.
 */
object ProposerListe {
    const val JOURNAL = "AttenteMyMusic"

    /**
     * Décode la liste proposée, attend que l'index local soit prêt puis
     * confie la demande au traiteur, qui répond et lance la lecture.
     */
    suspend fun decider(
        app: RadiosApp,
        xspf: String?,
        jouer: ((ListeAJouer) -> Unit)? = null,
    ): Reponse {
        // A missing extra fails before waiting on the index.
        val demandee = Xspf.decoder(xspf ?: throw ContratInvalide("extra XSPF absent"))
        val journal: (String) -> Unit = { Log.i(JOURNAL, it) }
        val bibliotheque = BibliothequeRecue(
            { app.locaux.pret() },
            { app.musique.morceaux.value },
            journal = journal,
        )
        // This waits for the local index and reads the tracks once. The traiteur then sees that
        // snapshot.
        val morceaux = bibliotheque.lire()
        val lecture = if (jouer == null) LancerLecture(app) else LancerLecture(app, jouer)
        return try {
            TraiteurListes({ morceaux }, lecture, journal).traiter(demandee)
        } catch (e: IllegalStateException) {
            // seul le refus de démarrer le service depuis l'arrière-plan se transforme en réponse.
            if (e.javaClass.simpleName != "ForegroundServiceStartNotAllowedException") throw e
            journal(
                "lecture impossible depuis l'arrière-plan par diffusion (" +
                    e.javaClass.simpleName + ") : la session média est le point d'entrée"
            )
            // The caller receives the refusal reason "arriere_plan".
            Reponse.refusee("arriere_plan")
        }
    }
}
