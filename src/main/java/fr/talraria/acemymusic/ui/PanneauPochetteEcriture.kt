package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Chaîne d'écriture de la pochette d'un fichier : prépare l'écriture,
 * délègue la confirmation au [DemandeEcriture] et, une fois agréé, lance
 * l'écriture dans [portee].
 */
internal class PanneauPochetteEcriture(
    private val app: RadiosApp,
    private val fichier: FichierIndexe,
    private val corriger: EtatCorriger,
    private val demande: DemandeEcriture,
    private val depot: DepotCorrections,
    private val portee: kotlinx.coroutines.CoroutineScope,
) {
    /**
     * Prepares the write, asks for confirmation for this file only, and runs the write only once
     * it is agreed.
     */
    suspend operator fun invoke() {
        app.pochettesHd.preparer(fichier)
            .onFailure {
                // A failed preparation leaves nothing to abandon. Its message is shown and the
                // busy flag is cleared.
                corriger.message = it.message
                corriger.occupe = false
            }
            .onSuccess { preparee ->
                demande.demander(listOf(fichier.id)) { agree ->
                    if (!agree) {
                        // Refus : l'écriture préparée est abandonnée.
                        depot.abandonner(preparee)
                        // The busy flag is cleared only after the prepared write has been
                        // abandoned.
                        corriger.message = "Refusé : rien n'a changé."
                        corriger.occupe = false
                    } else {
                        // On agreement, the write runs as a new coroutine in portee. The busy flag
                        // is left as it is here.
                        portee.launch(
                            block = PanneauPochetteAction(corriger, depot, preparee, app, fichier),
                        )
                    }
                }
            }
    }
}

/**
 * L'écriture agréée : la pochette haute résolution préparée est écrite, puis notée comme portée
 * par le fichier. Un échec laisse son message dans [corriger] ; l'état redevient libre.
 */
private fun PanneauPochetteAction(
    corriger: EtatCorriger,
    depot: DepotCorrections,
    preparee: DepotCorrections.EcriturePreparee,
    app: RadiosApp,
    fichier: FichierIndexe,
): suspend CoroutineScope.() -> Unit = {
    depot.appliquer(preparee)
        .onSuccess { app.pochettesHd.noterEcrite(fichier.id) }
        .onFailure { corriger.message = it.message }
    corriger.occupe = false
}
