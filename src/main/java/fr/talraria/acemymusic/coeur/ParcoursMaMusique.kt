package fr.talraria.acemymusic.coeur

/**
 * Routes du hub **Ma musique** : les anciens paramètres de route sont redirigés vers les onglets actuels :
 * - **A_TELECHARGER** → **A_COMPLETER** (annexe conservée) ;
 * - **A_COMPLETER** / annexes `fichiers`, `fichiers-a-identifier`, `a-identifier` → **BIBLIOTHEQUE/a-identifier** ;
 * - **A_COMPLETER** / annexes `extraits`, `inconnus` → **ENTENDU/inconnus** ;
 * - **A_IDENTIFIER** / **FICHIERS_A_IDENTIFIER** → **BIBLIOTHEQUE/a-identifier** ;
 * - **EXTRAITS** → **ENTENDU/inconnus** ;
 * - **A_VERIFIER** / **TITRES_DOUTEUX** → **ENTENDU/douteux**.
 */
object ParcoursMaMusique {
    const val A_ASSOCIER = "a-associer"
    const val A_IDENTIFIER = "a-identifier"
    const val A_OBTENIR = "a-obtenir"
    const val DOUTEUX = "douteux"
    const val EN_ATTENTE = "en-attente"
    const val INCONNUS = "inconnus"
    const val NON_CONTROLES = "non-controles"

    /** Traduit un ancien paramètre de route vers la route actuelle ; sinon le rend tel quel. */
    fun redirection(param: String): String {
        val terme = param.substringBefore('/')
        val suite = param.substringAfter('/', "")
        val annexe = suite.lowercase()
        // L'annexe est conservée telle quelle lors du passage à A_COMPLETER.
        if (terme == "A_TELECHARGER") {
            // This re-enters the redirect so the A_COMPLETER annex rules apply. The suffix keeps
            // its original case. For example, "A_TELECHARGER/Extraits" becomes "ENTENDU/inconnus".
            val cible = redirection("A_COMPLETER${if (suite.isNotEmpty()) "/$suite" else ""}")
            return cible
        }
        // Only the annex is compared lowercased. The route term must match case exactly.
        if (terme == "A_COMPLETER" && annexe in setOf("fichiers", "fichiers-a-identifier", "a-identifier")) return "BIBLIOTHEQUE/a-identifier"
        if (terme == "A_COMPLETER" && annexe in setOf("extraits", "inconnus")) return "ENTENDU/inconnus"
        if (terme == "A_IDENTIFIER" || terme == "FICHIERS_A_IDENTIFIER") {
            return "BIBLIOTHEQUE/a-identifier"
        }
        if (terme == "EXTRAITS") return "ENTENDU/inconnus"
        if (terme == "A_VERIFIER" || terme == "TITRES_DOUTEUX") return "ENTENDU/douteux"
        // Current routes and unknown terms come back unchanged.
        return param
    }

    /**
     * Vrai si la route (après redirection) mène à l'écran des fichiers possibles :
     * `A_COMPLETER/a-associer` (ou l'ancienne forme `A_COMPLETER/A_ASSOCIER`).
     */
    fun versFichierPossible(param: String): Boolean {
        val cible = redirection(param)
        // A_COMPLETER survives redirection only when its annex is not one of the remapped ones.
        // For example, "A_TELECHARGER/a-associer" yields "A_COMPLETER/a-associer", which returns
        // true.
        if (cible.substringBefore('/') != "A_COMPLETER") return false
        val annexe = cible.substringAfter('/', "")
        // Both casings are listed because this comparison is not lowercased.
        return annexe == "a-associer" || annexe == "A_ASSOCIER"
    }

    /** Les puces de la carte « à compléter ». */
    val PUCES_A_COMPLETER: List<String> = listOf(A_OBTENIR, EN_ATTENTE)
}
