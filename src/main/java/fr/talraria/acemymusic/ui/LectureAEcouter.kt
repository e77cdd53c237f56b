package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.FicheBiblio

/**
 * Lance la lecture de la sélection [ids] à partir du rang de [fiche]
 * (rang 0 si la fiche n'a pas de rang connu).
 */
internal class LectureAEcouter(
    private val ids: List<Long>,
    private val rangs: Map<Long, Int>,
    private val fiche: FicheBiblio,
    private val origine: String,
) : () -> Unit {
    /**
     * When rangs has no entry for fiche.id, rank 0 is passed instead of failing the lookup.
     */
    override fun invoke() {
        lireFichiersLocaux(
            DossiersBiblio.aEcouter(ids, rangs[fiche.id] ?: 0),
            origine = origine,
        )
    }
}
