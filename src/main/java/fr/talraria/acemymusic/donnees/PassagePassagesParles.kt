package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.PassagesParles

/**
 * Détecte les passages parlés des titres de la bibliothèque, un décodage par
 * clé, en ne traitant que ce que [depot] juge à examiner.
 *
 * Le décodage ([decoder]) et la persistance ([depot]) sont injectés.
 */
class PassagePassagesParles(
    private val depot: PassagesParlesDepot,
    /** Décode le fichier et renvoie ses zones parlées ; une exception compte comme un échec. */
    private val decoder: (FichierAAnalyser) -> PassagesParles.Resultat?,
    private val maintenantS: () -> Long = { System.currentTimeMillis() / 1000 },
    private val horlogeMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /**
     * @param fichiers les fichiers candidats ; ceux qui partagent une clé ne
     *   sont décodés qu'une fois.
     * @param dureeMaxMs budget du passage : au-delà, arrêt avant le titre
     *   suivant. Un décodage en cours n'est pas coupé.
     * @param arret demande d'arrêt, vérifiée avant chaque titre.
     */
    fun examiner(
        fichiers: List<FichierAAnalyser>,
        dureeMaxMs: Long = Long.MAX_VALUE,
        arret: () -> Boolean = { false },
    ): BilanPassagesParles {
        // nanoTime is monotonic, so changes to the wall clock do not affect the budget.
        val debut = horlogeMs()
        // Plusieurs exemplaires peuvent partager la même clé : un seul
        // décodage, sur le premier.
        val parCle = fichiers.groupBy { it.cle }.mapValues { it.value.first() }
        // Only keys chosen by depot from the stored results and the current time are decoded.
        val aTraiter = depot.aExaminer(parCle.keys, depot.charger(), maintenantS())

        var detectes = 0
        var avecPassage = 0
        var enEchec = 0
        for (cle in aTraiter) {
            if (arret() || horlogeMs() - debut > dureeMaxMs) break
            // getValue throws if depot returns a key that is not among the candidates.
            val fichier = parCle.getValue(cle)
            // A thrown exception and a null result are both counted as a failure and recorded with
            // the current time.
            val resultat = runCatching { decoder(fichier) }.getOrNull()
            if (resultat == null) {
                enEchec++
                depot.noterEchec(cle, maintenantS())
                continue
            }
            depot.noter(cle, resultat, maintenantS())
            detectes++
            if (!resultat.vide) avecPassage++
        }
        // resteAnalyser counts the chosen titles left undone after a stop or an exceeded budget.
        return BilanPassagesParles(
            detectes = detectes,
            avecPassage = avecPassage,
            enEchec = enEchec,
            resteAnalyser = aTraiter.size - detectes - enEchec,
            dureeMs = horlogeMs() - debut,
        )
    }
}
