package fr.talraria.contrat.mymusic1

/** États du relais audio, tenus par [MachineRelais]. */
enum class EtatRelais {
    /** rien ne se passe */
    SILENCE,
    /** demande de focus lancée, réponse attendue */
    DEMANDE,
    /** focus accordé, lecture en cours */
    JOUE,
    /** focus perdu, fondu sortant en cours */
    FONDU_SORTANT,
    /** focus rendu, média en pause */
    CEDE,
}
