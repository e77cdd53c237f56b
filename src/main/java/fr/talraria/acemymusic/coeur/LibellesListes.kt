/*
 * Holds the French labels for the listening-list screens: fixed `const val` strings, plus
 * functions that build messages from a count or a name. Each counted message tests `n > 1` for
 * every word that agrees with the count, so the noun, adjective and verb change to plural
 * together.
 */
package fr.talraria.acemymusic.coeur

/** Libellés (fr) des listes d'écoute, au même endroit. */
object LibellesListes {
    // Points d'entrée
    const val AJOUTER_A_UNE_LISTE = "Ajouter à une liste…"
    const val PUCE = "Mes listes"

    // Panneau racine (accueil)
    const val NOUVELLE_LISTE = "＋ Nouvelle liste"
    const val ECARTES_TITRE = "Exclus de toutes les humeurs"
    const val TOUT_RAPPELER = "↶ Tout rétablir"

    // Liste ouverte
    const val MIX_A_PARTIR = "Mon mix à partir de ce titre"
    const val ECOUTER = "▶ Écouter"
    const val RENOMMER = "Renommer"
    const val SUPPRIMER = "Supprimer la liste"

    // Ligne d'écart (humeur)
    const val PAS_POUR_HUMEUR = "Pas pour cette humeur"
    const val REMETTRE_DANS_HUMEUR = "↶ Remettre dans cette humeur"

    // Confirmation création
    const val GARDER = "Garder cette liste"
    const val ANNULER = "↶ Annuler"

    const val EXPORTER_M3U = "Exporter en M3U"
    const val EXPORTER_XSPF = "Exporter en XSPF"

    /**
     * Three words agree with n. For 1: "1 titre absent du téléphone ne figure pas…". For 2: "2
     * titres absents du téléphone ne figurent pas…".
     */
    fun exportAbsents(n: Int) =
        "$n titre${if (n > 1) "s" else ""} absent${if (n > 1) "s" else ""} " +
            "du téléphone ne figure${if (n > 1) "nt" else ""} pas dans le M3U " +
            "(il est dans le XSPF)."

    // Libellés dynamiques
    fun supprimee(nom: String) = "Liste « $nom » supprimée."
    fun gardee(nom: String) = "Liste « $nom » gardée dans Mes listes."
    fun exclu(titre: String, humeur: String) =
        "« $titre » : plus proposé dans « $humeur »."
    /**
     * "titre", "écarté" and "exclu" each take an s when n > 1.
     */
    fun reprisDesEcartes(n: Int) =
        "$n titre${if (n > 1) "s" else ""} écarté${if (n > 1) "s" else ""} avant : " +
            "exclu${if (n > 1) "s" else ""} de toutes les humeurs. Voir Mes listes."
    /**
     * A count of zero is shown as "already in the list", so a call that adds nothing reads as if
     * every title was already present.
     */
    fun ajoutes(n: Int, liste: String) = when (n) {
        0 -> "Déjà dans « $liste »."
        1 -> "1 titre ajouté à « $liste »."
        else -> "$n titres ajoutés à « $liste »."
    }
    fun titres(n: Int) = "$n titre${if (n > 1) "s" else ""}"
    fun accueilVide() = "Aucune liste pour l'instant. Créez-en une, puis ajoutez des titres " +
        "par ⋮ › Ajouter à une liste…, ou cochez-en plusieurs dans la bibliothèque."
}
