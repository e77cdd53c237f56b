package fr.talraria.acemymusic.coeur.compte

/** Resultat de la demande de cle de reconnaissance au site. */
sealed interface EtatCleSite {
    /** Le site a envoye la cle AcoustID du compte. */
    data class Obtenue(val cle: String) : EtatCleSite

    /** Compte relie mais sans cle AcoustID (404, pas une panne). */
    data object AucuneDansLeCompte : EtatCleSite

    /** Le compte a bien une cle mais cet appareil n'a pas le droit de la lire (403). */
    data object DroitManquant : EtatCleSite

    /** Cet appareil n'est rattache a aucun compte. */
    data object SansCompte : EtatCleSite

    /** Le site ne reconnait plus l'appareil (revoque) : il faut le reconnecter. */
    data object JetonRefuse : EtatCleSite

    /** Panne ou reponse illisible : on reessaiera plus tard. */
    data class Indisponible(val reessayerDansS: Long?) : EtatCleSite
}
