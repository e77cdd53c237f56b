package fr.talraria.contrat.mymusic1

/**
 * Le relais audio.
 *
 * Je demande le focus audio quand on me donne la main. Si l'OS me l'accorde, le média monte
 * par un fondu entrant ; si je le perds, il descend par un fondu sortant puis passe en pause.
 *
 * Machine à états pure, sans Android : elle reçoit des événements (danse du focus, intention
 * de l'appelant, fin du fondu) et répond par une [ActionRelais].
 */
class MachineRelais(
    /** Durée des fondus entrants et sortants, en millisecondes. */
    private val fonduMs: Int = 1_500,
) {
    /**
     * Always starts in SILENCE; only the event methods below change it.
     */
    var etat: EtatRelais = EtatRelais.SILENCE
        private set

    /** L'appelant me demande de prendre la main sur le média. */
    fun prendreLaMain(): ActionRelais = when (etat) {
        // From SILENCE or CEDE, the focus has to be requested again before anything plays.
        EtatRelais.SILENCE, EtatRelais.CEDE -> {
            etat = EtatRelais.DEMANDE
            ActionRelais.DemanderFocus
        }
        // déjà demandé ou déjà en lecture : rien de plus à faire
        EtatRelais.DEMANDE, EtatRelais.JOUE -> ActionRelais.Rien
        // intention annoncée pendant le fondu sortant : le média remonte
        EtatRelais.FONDU_SORTANT -> {
            // The media has not been paused yet, so it fades back in without a new focus request.
            etat = EtatRelais.JOUE
            ActionRelais.FonduEntrant(fonduMs)
        }
    }

    /**
     * L'OS m'accorde le focus : j'annonce au média de monter. Je l'attends depuis [EtatRelais.DEMANDE]
     * et [EtatRelais.CEDE]. Depuis [EtatRelais.FONDU_SORTANT], le média n'a pas encore été mis en
     * pause (cf. [fonduSortantTermine]) : j'annule le fondu sortant et je remonte.
     */
    fun focusAccorde(): ActionRelais = when (etat) {
        // FONDU_SORTANT is included so a running fade-out is cancelled before it reaches Pause. A
        // repeated grant while in JOUE gives Rien and does not restart the fade.
        EtatRelais.DEMANDE, EtatRelais.CEDE, EtatRelais.FONDU_SORTANT -> {
            etat = EtatRelais.JOUE
            ActionRelais.FonduEntrant(fonduMs)
        }
        else -> ActionRelais.Rien
    }

    /** L'OS me refuse le focus : je repars de zéro. */
    fun focusRefuse(): ActionRelais {
        // A refusal matters only while a request is pending; in any other state it changes
        // nothing.
        if (etat == EtatRelais.DEMANDE) etat = EtatRelais.SILENCE
        return ActionRelais.Rien
    }

    /**
     * L'OS me reprend le focus. Si je joue, le média descend par un fondu sortant, quel que soit
     * le contexte.
     */
    fun focusPerdu(): ActionRelais = when (etat) {
        EtatRelais.JOUE -> {
            // The caller must call fonduSortantTermine once the fade ends, otherwise the state
            // never reaches CEDE.
            etat = EtatRelais.FONDU_SORTANT
            ActionRelais.FonduSortant(fonduMs)
        }
        // jamais accordé : la demande tombe à l'eau, je retombe au silence sans rien faire
        EtatRelais.DEMANDE -> {
            etat = EtatRelais.SILENCE
            ActionRelais.Rien
        }
        else -> ActionRelais.Rien
    }

    /** Le fondu sortant est terminé : je mets le média en pause et je cède. */
    fun fonduSortantTermine(): ActionRelais =
        if (etat == EtatRelais.FONDU_SORTANT) {
            // Pause is issued only from FONDU_SORTANT. A late fade end after the media has gone
            // back up gives Rien, so playback is not paused.
            etat = EtatRelais.CEDE
            ActionRelais.Pause
        } else {
            ActionRelais.Rien
        }

    /** L'OS me rend le focus après une interruption : je laisse le média remonter. */
    fun focusRegagne(): ActionRelais = when (etat) {
        // cédé ou en train de descendre : le média remonte par un fondu entrant
        EtatRelais.CEDE, EtatRelais.FONDU_SORTANT -> {
            // This is the same transition as focusAccorde for these two states.
            etat = EtatRelais.JOUE
            ActionRelais.FonduEntrant(fonduMs)
        }
        else -> ActionRelais.Rien
    }

    /** Sortie propre : je reviens au silence en rendant le focus si je n'y étais pas déjà. */
    fun arreter(): ActionRelais {
        // Every state except SILENCE, DEMANDE included, leads to AbandonnerFocus. A second call
        // gives Rien.
        val aFocus = etat != EtatRelais.SILENCE
        etat = EtatRelais.SILENCE
        return if (aFocus) ActionRelais.AbandonnerFocus else ActionRelais.Rien
    }
}
