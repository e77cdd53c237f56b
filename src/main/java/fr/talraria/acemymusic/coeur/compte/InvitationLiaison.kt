package fr.talraria.acemymusic.coeur.compte

/**
 * Invitation d'ac\u00e9 myMusic \u00e0 relier le compte acé webRadio. Apr\u00e8s un \u00ab plus tard \u00bb, elle ne
 * revient qu'une semaine apr\u00e8s, et dispara\u00eet d\u00e8s qu'une cl\u00e9 de reconnaissance est disponible.
 */
object InvitationLiaison {
    /**
     * 604 800 000 ms. A plusTardLeMs of 0 means never postponed. Postponed at T, the invitation
     * returns at T + 604 800 000 exactly. A clock set back before T keeps it hidden.
     */
    const val SEMAINE_MS: Long = 7L * 24 * 60 * 60 * 1000

    const val TITRE = "Reconna\u00eetre les morceaux sans nom ?"
    const val TEXTE = "Pour reconna\u00eetre les morceaux sans nom, reliez ac\u00e9 myMusic \u00e0 votre compte acé webRadio : " +
        "la cl\u00e9 de reconnaissance AcoustID de votre compte est alors re\u00e7ue sans la saisir. " +
        "Seule l'empreinte d'un fichier part vers AcoustID, jamais le son. " +
        "Vous pouvez aussi saisir une cl\u00e9, ou le faire plus tard dans R\u00e9glages."
    const val RELIER = "Relier mon compte"
    const val PLUS_TARD = "Plus tard"

    /**
     * Vrai si l'invitation doit s\u2019afficher maintenant : ni compte ni cl\u00e9 d\u00e9j\u00e0 en place, aucun acc\u00e8s musique
     * en cours, et pas de report r\u00e9cent (une semaine apr\u00e8s le \u00ab plus tard \u00bb, jamais avant).
     */
    fun aProposer(
        relie: Boolean,
        cleDisponible: Boolean,
        accesMusiqueEnAttente: Boolean,
        plusTardLeMs: Long,
        maintenantMs: Long,
    ): Boolean = !relie &&
        !cleDisponible &&
        !accesMusiqueEnAttente &&
        (plusTardLeMs == 0L || maintenantMs - plusTardLeMs >= SEMAINE_MS)
}
