package fr.talraria.acemymusic.coeur

/**
 * L'identification par un service externe (Google, Shazam), lue par le micro du téléphone.
 * L'appel (intent) reste du côté android/ ; ce coeur porte les décisions : quels boutons proposer
 * selon ce qui est disponible sur le téléphone, et quand redire la consigne micro.
 */
object IdentificationExterne {

    const val AVERTISSEMENT = "L'application choisie écoute par le micro : laissez la radio " +
        "jouer sur le haut-parleur. Le résultat reste dans cette application."

    /**
     * Quand un casque est branché : Google et Shazam écoutent par le micro et n'entendraient pas
     * la radio.
     */
    const val AVERTISSEMENT_CASQUE = "Un casque est branché : Google et Shazam écoutent par le " +
        "micro du téléphone et n'entendront pas la radio. Utilisez plutôt « Reconnaître » (le " +
        "son du lecteur, casque ou pas), ou débranchez le casque le temps de l'écoute."

    /** L'avertissement quand c'est un fichier qui joue pour l'écoute. */
    const val AVERTISSEMENT_FICHIER = "Le fichier va jouer dans acé webRadio, à partir de 0:20, " +
        "et l'application choisie l'écoutera par le micro : laissez le son sur le haut-parleur. " +
        "Copiez ensuite le résultat et revenez ici pour le coller."

    const val PAQUET_GOOGLE = "com.google.android.googlequicksearchbox"
    const val GOOGLE_MUSIQUE = "com.google.android.googlequicksearchbox.MUSIC_SEARCH"
    const val GOOGLE_VOCAL = "android.speech.action.VOICE_SEARCH_HANDS_FREE"
    const val PAQUET_SHAZAM = "com.shazam.android"
    const val SHAZAM_ECOUTE = "com.shazam.android.intent.actions.START_TAGGING"

    /**
     * Each label is built once, when the enum is first loaded.
     */
    enum class Service(val libelle: String) {
        GOOGLE(Libelles.reconnaitreAvec("Google")), SHAZAM(Libelles.reconnaitreAvec("Shazam")),
    }

    /**
     * Un bouton pour l'écran : lancer l'écoute par son `action`, ou, sans action, ouvrir
     * l'application de `paquet`.
     */
    data class Bouton(val service: Service, val action: String?, val paquet: String?)

    /**
     * Google d'abord (la recherche musicale, sinon la recherche vocale), puis Shazam (son écoute,
     * sinon l'application elle-même).
     */
    fun boutons(
        googleMusique: Boolean,
        googleVocal: Boolean,
        shazamEcoute: Boolean,
        shazamInstalle: Boolean,
    ): List<Bouton> {
        /**
         * Google buttons always carry an action and never a package, so with neither the music nor
         * the voice search available no Google button is offered.
         */
        val lGoogle = when {
            googleMusique -> Bouton(Service.GOOGLE, GOOGLE_MUSIQUE, null)
            googleVocal -> Bouton(Service.GOOGLE, GOOGLE_VOCAL, null)
            else -> null
        }
        val lShazam = when {
            shazamEcoute -> Bouton(Service.SHAZAM, SHAZAM_ECOUTE, null)
            // Without the listening action, the Shazam button has no action and opens the app by
            // its package instead.
            shazamInstalle -> Bouton(Service.SHAZAM, null, PAQUET_SHAZAM)
            else -> null
        }
        /**
         * Google always comes before Shazam, each service gives at most one button, and the list
         * is empty when nothing is available.
         */
        return listOfNotNull(lGoogle, lShazam)
    }

    /**
     * Faut-il redire l'avertissement micro ? Tant qu'il n'a pas été vu, et de nouveau quand un
     * casque est branché (`casque` vrai).
     */
    fun avertir(dejaVu: Boolean, casque: Boolean = false): Boolean = !dejaVu || casque
}
