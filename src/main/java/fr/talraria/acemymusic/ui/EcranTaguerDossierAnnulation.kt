package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.menage.Operation

/**
 * Annuler le lot entier, si le système l'accorde ; sinon, le bilan signale que rien n'a changé.
 */
private class EcranTaguerDossierAnnulation(
    private val accord: AccordSysteme,
    private val app: RadiosApp,
    private val lot: List<Operation>,
    private val bilan: MutableState<String>,
) {
    /**
     * Only a granted undo touches the lot. The bilan then shows whatever message app.lots.annuler
     * returns.
     */
    suspend fun run() {
        bilan.value =
            if (accord.annulation(app, lot))
                app.lots.annuler(lot)
            else "Refusé : rien n'a changé."
    }
}
