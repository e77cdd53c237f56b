package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.DecisionPochette
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Action sans argument du panneau de pochette : transmet la pochette décidée
    et l'état de correction à [appliquerPochetteDecidee]. */
class ActionPochetteDecidee(
    private val pair: Pair<File, String>,
    private val corriger: EtatCorriger,
    private val scope: CoroutineScope,
    private val pochette: DecisionPochette,
    private val corrections: DepotCorrections,
    private val indexe: FichierIndexe,
    private val ecriture: DemandeEcriture
) : () -> Unit {
    /**
     * Wraps the call as a parameterless callback; each invocation re-runs appliquerPochetteDecidee
     * with the same captured values.
     */
    override fun invoke() {
        appliquerPochetteDecidee(pair, corriger, scope, pochette, corrections, indexe, ecriture)
    }
}

/** Intègre au fichier la pochette décidée ([pair] : son fichier et son libellé), selon [pochette]. */
private fun appliquerPochetteDecidee(
    pair: Pair<File, String>,
    corriger: EtatCorriger,
    scope: CoroutineScope,
    pochette: DecisionPochette,
    corrections: DepotCorrections,
    indexe: FichierIndexe,
    ecriture: DemandeEcriture,
) {
    corriger.occupe = true
    scope.launch {
        IntegrationPochette(corriger, pochette, pair, pair.first, scope, corrections, indexe, ecriture).executer()
    }
}
