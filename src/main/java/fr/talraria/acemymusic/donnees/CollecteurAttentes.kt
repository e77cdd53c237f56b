package fr.talraria.acemymusic.donnees

import kotlinx.coroutines.flow.FlowCollector

/** Recharge les attentes à chaque valeur émise. */
internal class CollecteurAttentes(
    private val titres: DepotEtatTitres,
) : FlowCollector<Map<String, Long>> {

    /**
     * The emitted map is ignored; every emission triggers a full reread of the waits.
     */
    override suspend fun emit(value: Map<String, Long>) {
        titres.relireAttentes()
    }
}
