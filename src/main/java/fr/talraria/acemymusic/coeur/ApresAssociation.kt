package fr.talraria.acemymusic.coeur

/**
 * Après une association acceptée, on contrôle le fichier : « votre fichier x
 * est-il y ? ». Ce module dit si on ouvre la correction et avec quels fichiers.
 */
object ApresAssociation {

    /** Toujours contrôler, par défaut. */
    val DEFAUT: Mode = Mode.TOUJOURS

    /**
     * Codes must stay unique, because de returns the first entry whose code matches.
     */
    enum class Mode(val code: String, val libelle: String) {
        TOUJOURS("toujours", "Toujours"),
        DEMANDER("demander", "Demander"),
        JAMAIS("jamais", "Jamais"),
        ;

        /**
         * A null or unknown code yields DEFAUT, TOUJOURS, instead of failing.
         */
        companion object {
            /** Le mode de ce code, ou [DEFAUT] s'il est inconnu. */
            fun de(code: String?): Mode = entries.firstOrNull { it.code == code } ?: DEFAUT
        }
    }

    /** L'étiquette du choix. */
    const val ORIGINE = "titre entendu"

    /** Le libellé du réglage. */
    const val REGLAGE = "Après une association : corriger les tags"

    /** La question posée avant de corriger. */
    const val QUESTION = "Corriger les tags de ce fichier ?"

    /** Le bouton de l'action sur une liste : il annonce le nombre de fichiers. */
    fun controlerLesSuivants(n: Int): String = "Contrôler les suivants ($n)"

    /** « Votre fichier « x » est-il « y » ? », les deux noms sans leurs espaces autour. */
    fun question(nomFichier: String, titreEntendu: String): String =
        "Votre fichier « ${nomFichier.trim()} » est-il « ${titreEntendu.trim()} » ?"

    /** Rien si le fichier est déjà contrôlé ou si le mode est Jamais ; sinon demander ou ouvrir selon le mode. */
    fun suite(mode: Mode, controle: Boolean): Suite =
        if (!controle && mode != Mode.JAMAIS) {
            // Only DEMANDER asks first. TOUJOURS opens the correction directly.
            if (mode == Mode.DEMANDER) Suite.DEMANDER else Suite.OUVRIR
        } else {
            Suite.RIEN
        }

    /**
     * La file d'un rafale : les fichiers à contrôler, une fois chacun, ceux déjà
     * contrôlés retirés ; vide si le mode est Jamais.
     */
    fun <K> file(mode: Mode, fichiers: List<K>, controle: (K) -> Boolean): List<K> =
        if (mode == Mode.JAMAIS) {
            // Jamais skips even files not yet controlled.
            emptyList()
        } else {
            // distinct keeps the first occurrence in order, judged by K's equals, so a repeated
            // file is controlled once.
            fichiers.distinct().filterNot(controle)
        }

    /** Ce que la surface fait du choix. */
    enum class Suite { OUVRIR, DEMANDER, RIEN }
}
