package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.TagsDossier

/**
 * Intentions de correction d'une piste exprimées par l'utilisateur.
 */
sealed interface IntentionCorriger {

    /** Demande de reconnaissance, sans saisie de l'utilisateur. */
    data object Reconnaitre : IntentionCorriger

    /** L'utilisateur indique seulement l'artiste. */
    data class Artiste(val nom: String) : IntentionCorriger

    /** L'utilisateur précise ce qu'il entend : artiste et titre, album et année optionnels. */
    data class TitreEntendu(
        val artiste: String,
        val titre: String,
        val album: String? = null,
        val annee: Int? = null
    ) : IntentionCorriger

    /** Proposition de dossier choisie. */
    data class PropositionDossier(val proposition: TagsDossier.Proposition) : IntentionCorriger
}
