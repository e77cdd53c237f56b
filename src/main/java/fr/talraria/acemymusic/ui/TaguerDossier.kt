/*
 * Starts tagging for a folder or a selection on the app's tagger and then hands the chosen files
 * to the review flow. A folder run is launched in the app's coroutine scope under the key
 * "dossier:<path>", without controls. A selection is started and shown directly. The review reads
 * each file's proposal into its correction draft, closes the tagger, and then starts the review
 * over the same ids.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.TagsDossier
import fr.talraria.acemymusic.donnees.DepotTaguerDossier
import fr.talraria.acemymusic.donnees.commencerDossier
import kotlinx.coroutines.launch

/**
 * Lance le tagage d'un dossier ou d'une sélection, puis le parcours de contrôle
 * des fichiers concernés.
 */
object TaguerDossier {
    fun dossier(app: RadiosApp, dossier: String, seulement: Boolean, ids: List<Long>) {
        app.portee.launch {
            app.taguerDossier.commencerDossier(
                ids,
                "dossier:$dossier",
                DossiersBiblio.libelle(dossier, seulement),
                inclureControles = false,
            )
        }
    }

    fun selection(app: RadiosApp, ids: List<Long>) {
        // With one id the label reads "sélection de 1 fichier"; with three it reads "sélection de
        // 3 fichiers".
        val suffixe = if (ids.size > 1) "s" else ""
        app.taguerDossier.commencer("selection", "sélection de ${ids.size} fichier$suffixe", ids)
        app.taguerDossier.montrer()
    }

    fun parcours(app: RadiosApp, ids: List<Long>, reconnaitre: Boolean = false) {
        val tagger = app.taguerDossier
        for (id in ids) {
            val proposition = tagger.proposition(id)
            // Recognition wins over a folder proposal; with neither, the draft's intention is
            // reset to null.
            BrouillonsCorriger.pour(id).intention = when {
                reconnaitre -> IntentionCorriger.Reconnaitre
                proposition != null -> IntentionCorriger.PropositionDossier(proposition)
                else -> null
            }
        }
        // Proposals are all read from the tagger before it is closed.
        tagger.fermer()
        ParcoursControle.commencer(app, ids)
    }
}
