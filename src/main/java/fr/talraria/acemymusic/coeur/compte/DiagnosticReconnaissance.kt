package fr.talraria.acemymusic.coeur.compte

/**
 * Compose, pour les reglages, ce qui empeche la reconnaissance et LA prochaine action a faire.
 */
object DiagnosticReconnaissance {

    /** L'action concrete que les reglages proposent sous le diagnostic. */
    enum class Action { RELIER, SAISIR_CLE, RECUPERER }

    /** Ce qu'il faut lire puis faire faire a la personne. */
    data class Diagnostic(val texte: String, val action: Action)

    /**
     * Compose le diagnostic des reglages. Une cle locale ou une cle du site disponible : aucun
     * message. Sinon : non relie → relier le compte ; relie sans reponse encore, ou site
     * indisponible → recuperer la cle du site ; aucune cle dans le compte → en saisir une ;
     * droit manquant, sans compte ou appareil refuse → de nouveau relier.
     */
    fun de(
        cleLocale: Boolean,
        relie: Boolean,
        cleDuSite: Boolean,
        dernier: EtatCleSite?,
    ): Diagnostic? {
        /**
         * Any usable key hides the diagnostic, whatever the last site answer was.
         */
        if (cleLocale || cleDuSite) return null
        /**
         * Being unlinked is checked before the last answer, so a state left from an earlier link
         * is never shown.
         */
        if (!relie) {
            return Diagnostic(
                "Aucune clé AcoustID : l'empreinte du fichier est calculée mais pas cherchée. " +
                    "Reliez acé myMusic à votre compte pour recevoir la clé, ou saisissez-la.",
                Action.RELIER,
            )
        }
        /**
         * This when is exhaustive over the sealed interface, so a new state will not compile until
         * it is mapped. Obtenue ends up here only when cleDuSite is false, and it then offers a
         * new fetch.
         */
        val action = when (dernier) {
            // Appareil refuse, sans compte ou sans droit : il faut relier de nouveau le compte.
            EtatCleSite.JetonRefuse, EtatCleSite.SansCompte, EtatCleSite.DroitManquant -> Action.RELIER
            // Aucune cle dans le compte : la saisir (ou y en ajouter une sur le site).
            EtatCleSite.AucuneDansLeCompte -> Action.SAISIR_CLE
            // Pas essaye encore, ou site momentanement indisponible : reessayer.
            null, is EtatCleSite.Indisponible, is EtatCleSite.Obtenue -> Action.RECUPERER
        }
        /**
         * With no answer yet, a generic line is shown; otherwise the text matches the state's
         * settings label.
         */
        val texte = dernier?.let(CleDuSite::libelle)
            ?: "La clé AcoustID de votre compte n'a pas encore été reçue."
        return Diagnostic(texte, action)
    }

    /** Libellé du bouton d'action selon l'action proposée. */
    fun boutonDe(a: Action): String = when (a) {
        Action.RELIER -> "Relier mon compte"
        Action.SAISIR_CLE -> "Saisir une clé"
        Action.RECUPERER -> "Récupérer ma clé"
    }
}
