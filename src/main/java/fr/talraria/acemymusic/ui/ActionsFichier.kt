/*
 * Handles menu entries for one file. Some entries act at once (listening, queueing, tag
 * correction, undoing a correction, toggling verified tags, deletion). The others only set a
 * Compose state flag. Feuilles reads those flags during composition and shows the matching sheet,
 * and each sheet's close callback clears its flag. Feuilles must therefore be composed for those
 * entries to show anything.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.talraria.acemymusic.coeur.MenuObjet

/** Porte l'état d'affichage de ce que le fichier [id] peut demander de plus. */
class ActionsFichier(
    val id: Long,
    val depuis: DemandeInfos?,
    val c: Context,
    val ecouter: () -> Unit,
) {
    /**
     * Each flag is set true by agir and set back to false only by the close callback of its sheet
     * in Feuilles.
     */
    var type by mutableStateOf(false)
    var libre by mutableStateOf(false)
    var quelTitre by mutableStateOf(false)
    var appartenance by mutableStateOf(false)

    /** Fait ce que demande [e] sur ce fichier ; vrai si l'action lui revient. */
    fun agir(e: MenuObjet.Entree): Boolean {
        when (e) {
            // Both here and for CORRIGER_TAGS, quitterInformations(depuis) runs before the action
            // itself.
            MenuObjet.Entree.ECOUTER -> { quitterInformations(depuis); ecouter() }
            // The flag is true for LIRE_ENSUITE and false for AJOUTER_FILE.
            MenuObjet.Entree.LIRE_ENSUITE, MenuObjet.Entree.AJOUTER_FILE ->
                FileLecture.mettreEnFile(c, id, e == MenuObjet.Entree.LIRE_ENSUITE)
            MenuObjet.Entree.CORRIGER_TAGS -> { quitterInformations(depuis); Navigation.corriger(id, depuis) }
            MenuObjet.Entree.ANNULER_CORRECTION -> ApresCorrection.annuler(id)
            MenuObjet.Entree.TAGS_VERIFIES -> basculerTagsVerifies(c, id)
            MenuObjet.Entree.MIX_OU_MORCEAU -> type = true
            MenuObjet.Entree.LIBRE_OU_COMMERCIAL -> libre = true
            MenuObjet.Entree.QUEL_TITRE -> quelTitre = true
            MenuObjet.Entree.APPARTENANCE -> appartenance = true
            MenuObjet.Entree.SUPPRIMER, MenuObjet.Entree.SUPPRIMER_PROPOSE ->
                SupprimerFichier.demander(listOf(id))
            else -> return false
        }
        // Every handled entry reaches this line, while any other entry has already returned false,
        // so callers can pass those on elsewhere.
        return true
    }

    /** Les feuilles que l'action aura ouvertes. */
    @Composable
    fun Feuilles() {
        // Each sheet is drawn only while its own flag stays true.
        if (type) DialogueChoixType(id) { type = false }
        if (libre) DialogueChoixLibre(id) { libre = false }
        if (quelTitre) FeuilleTitreEntendu(id) { quelTitre = false }
        if (appartenance) FeuilleAppartenance(id) { appartenance = false }
    }
}
