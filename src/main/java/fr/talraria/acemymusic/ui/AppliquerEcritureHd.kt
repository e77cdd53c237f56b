package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe

/** Applique l'écriture préparée ; si elle réussit, la note comme écrite dans
    les pochettes HD, puis en affiche le résultat. */
class AppliquerEcritureHd(
    private val corriger: EtatCorriger,
    private val depot: DepotCorrections,
    private val pp: DepotCorrections.EcriturePreparee,
    private val app: RadiosApp,
    private val indexe: FichierIndexe
) {
    suspend fun executer() {
        val resultat = depot.appliquer(pp)
        // Only a successful write is noted in pochettesHd, keyed by indexe.id. occupe is cleared
        // on both outcomes.
        if (resultat.isSuccess) app.pochettesHd.noterEcrite(indexe.id)
        val e = resultat.exceptionOrNull(); corriger.message = if (e == null) resultat.getOrNull() else e.message
        corriger.occupe = false
    }
}
