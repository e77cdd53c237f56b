/*
 * Suspending callback that runs a journal batch. It picks the batch's operations out of the whole
 * journal and asks accord for write access to the ids that DossiersSuivis.estSuivi rejects. If
 * access is granted, it passes the operations to app.lots.annuler. bilan then gets either the
 * returned text or a refusal message, and serie is cleared in both cases.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.LotTagsDossier
import kotlinx.coroutines.CoroutineScope

private class ExecuterLot(
    private val app: RadiosApp,
    private val lot: Long,
    private val accord: AccordSysteme,
    private val bilan: MutableState<String?>,
    private val serie: MutableState<Long?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val toutes = app.journal.toutes()
        val ops = LotTagsDossier.operationsDuLot(toutes, lot)
        // distinct leaves one id per item even when the batch holds several operations on it, so
        // no item is asked about twice.
        val ids = ops.map { op -> op.id }.distinct()
        // L'accord n'est demandé que pour les éléments hors dossiers suivis
        val aTraiter = ids.filter { id -> !DossiersSuivis.estSuivi(id) }
        val retour: String = if (!accorde(accord, app, aTraiter)) {
            "Refusé par Android : rien n'a été écrit."
        } else {
            app.lots.annuler(ops)
        }
        bilan.value = retour
        serie.value = null
    }

}

/** Android doit accepter la réécriture des éléments visés. */
private suspend fun accorde(accord: AccordSysteme, app: RadiosApp, ids: List<Long>): Boolean = accord.ecriture(app, ids)
