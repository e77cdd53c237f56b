package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen state needed to write tags, so a list of ids can be passed in later.
 */
private class EcrireTags(
    private val occupe: Boolean,
    private val portee: CoroutineScope,
    private val depot: DepotEcritureTagsConnus,
    private val app: RadiosApp,
    private val selection: Selection<Long>,
    private val accord: AccordSysteme,
    private val bilan: MutableState<String?>,
    private val cible: MutableState<Int?>,
    private val avancement: MutableState<Int>,
    private val serie: MutableState<Long?>,
) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        // occupe is a Boolean captured at construction, so later changes are not seen here.
        ecrire(occupe, portee, depot, app, selection, accord, bilan, cible, avancement, serie, ids)
    }

}

/**
 * Écrit les tags connus des fichiers [ids], après l'accord d'Android, dans une nouvelle série du
 * journal ; rien n'est lancé sans fichier ou pendant un passage en cours ([occupe]).
 */
internal fun ecrire(
    occupe: Boolean,
    portee: CoroutineScope,
    depot: DepotEcritureTagsConnus,
    app: RadiosApp,
    selection: Selection<Long>,
    accord: AccordSysteme,
    bilan: MutableState<String?>,
    cible: MutableState<Int?>,
    avancement: MutableState<Int>,
    serie: MutableState<Long?>,
    ids: List<Long>,
) {
    if (ids.isEmpty() || occupe) return
    portee.launch {
        // Permission is asked before the series is created, so a refusal leaves no empty series.
        if (!accord.ecriture(app, depot.aAccorder(ids))) {
            bilan.value = "Refusé par Android : rien n'a été écrit."
            return@launch
        }
        val idSerie = app.journal.nouvelleSerie()
        cible.value = ids.size
        avancement.value = 0
        val bilanSerie = depot.ecrire(ids, idSerie) { fait -> avancement.value = fait }
        // Only a series that wrote at least one file keeps the cancel button.
        serie.value = if (bilanSerie.faits > 0) idSerie else null
        bilan.value = bilanSerie.texte
        selection.vider()
    }
}
