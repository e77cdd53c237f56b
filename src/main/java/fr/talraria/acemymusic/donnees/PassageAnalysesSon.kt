/*
 * Runs one sound-analysis pass over a media library. It first asks the site, in batches, for the
 * keys the plan selects, then decodes the remaining files locally. A separate step sends stored
 * analyses back to the site. The depot is the shared state: it is reloaded after every write, so
 * each later batch and the planner see the latest entries.
 */
package fr.talraria.acemymusic.donnees

import android.util.Log
import fr.talraria.acemymusic.coeur.AnalyseSon
import fr.talraria.acemymusic.coeur.PartageAnalyses

/**
 * Un passage concret de l'analyse du son dans la médiathèque : récupération
 * sur le site des analyses déjà connues, puis décodage local des pistes
 * restantes, avec les [decoder] injectés.
 */
class PassageAnalysesSon(
    private val depot: AnalysesSonDepot,
    private val decoder: (FichierAAnalyser) -> AnalyseSon.Resultat?,
    private val rechercher: (suspend (List<String>) -> List<PartageAnalyses.Fiche>?)?,
    private val maintenantS: () -> Long = { System.currentTimeMillis() / 1000 },
    private val horlogeMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /**
     * Passage jusqu'à épuisement : récupération sur le site par lots, puis
     * décodage des pistes encore à faire, dans la limite de [dureeMaxMs].
     */
    suspend fun analyser(
        fichiers: List<FichierAAnalyser>,
        dureeMaxMs: Long = Long.MAX_VALUE,
        arret: () -> Boolean = { false },
    ): BilanAnalysesSon {
        val debut = horlogeMs()
        // Files sharing a key collapse to the first one, so each key is fetched or decoded once.
        val index = fichiers.groupBy { it.cle }.mapValues { it.value.first() }
        var stock = depot.charger()
        var recuperees = 0
        var appels = 0
        if (rechercher != null) {
            // Keys go in batches of 200. For example, 450 keys give batches of 200, 200 and 50.
            for (lot in PlanAnalysesSon.aDemander(index.keys, stock, maintenantS()).chunked(200)) {
                if (arret()) break
                // Counts every attempted call, including one that returns null, which ends the
                // whole site phase.
                appels++
                val retour = rechercher(lot) ?: break
                val parCle = retour.associateBy { it.cle }
                val t = maintenantS()
                val aRanger = lot.mapNotNull { cle ->
                    when (val f = parCle[cle]) {
                        // Rien sur le site : on retient seulement la date de la recherche.
                        null -> (stock[cle] ?: AnalyseSonLocale(cle)).copy(siteDemandeLe = t)
                        else -> PlanAnalysesSon.recue(f, stock[cle], "site", t)
                    }
                }
                // Counts only keys present in the reply whose stored entry the plan considers
                // done. Keys absent from the reply never count.
                recuperees += parCle.keys.count { cle ->
                    PlanAnalysesSon.faite(aRanger.firstOrNull { it.cle == cle })
                }
                depot.ranger(aRanger)
                // Reloaded so the next batch and the decode phase see what was just stored.
                stock = depot.charger()
            }
        }
        var analysees = 0
        var echecs = 0
        for (cle in PlanAnalysesSon.aDecoder(index.keys, stock, maintenantS())) {
            // The time limit is checked only before each file, so a single slow decode can overrun
            // it.
            if (arret() || horlogeMs() - debut > dureeMaxMs) break
            val fichier = index.getValue(cle)
            // An exception thrown by the decoder is caught here and recorded as a failure, like a
            // null result.
            val essai = runCatching { decoder(fichier) }
            val resultat = essai.getOrNull()
            val precedent = stock[cle]
            depot.ranger(listOf(when {
                // A null or empty result is a failure. Its reason prefers the exception text.
                resultat == null || resultat.vide -> {
                    echecs++
                    val raison = essai.exceptionOrNull()?.toString()
                        ?: if (resultat == null) "décodage sans résultat" else "analyse vide"
                    journaliserEchec(fichier, raison)
                    PlanAnalysesSon.echec(cle, precedent, maintenantS())
                }
                else -> {
                    // A duration of zero or less is passed on as null.
                    analysees++
                    PlanAnalysesSon.analysee(
                        cle, resultat, fichier.dureeMs.takeIf { it > 0 },
                        fichier.lufs, fichier.crete, precedent, maintenantS(),
                        fichier.bpm, fichier.confiance,
                    )
                }
            }))
            stock = depot.charger()
        }
        // Recomputed from the final stock, so it includes keys skipped by a stop or the time
        // limit.
        val restantes = PlanAnalysesSon.aDecoder(index.keys, stock, maintenantS()).size
        return BilanAnalysesSon(analysees, recuperees, 0, echecs, restantes, appels, horlogeMs() - debut)
    }

    /** Le journal rend le pourquoi lisible dans logcat. */
    private fun journaliserEchec(f: FichierAAnalyser, raison: String) {
        // Logs only the first 10 characters of the key and the last path segment of the uri. A
        // logging failure cannot interrupt the pass.
        runCatching { Log.w("AnalysesSon", "analyse du son impossible (${f.cle.take(10)}…, ${f.uri.substringAfterLast('/')}) : $raison") }
    }

    /** Envoi au site, lots de 100. */
    suspend fun envoyer(
        envoyer: suspend (List<PartageAnalyses.Fiche>) -> Boolean,
        extra: (String) -> Triple<String?, String?, String?> = { Triple(null, null, null) },
        arret: () -> Boolean = { false },
    ): Int {
        var total = 0
        // Sends analyses in batches of 100.
        for (lot in PlanAnalysesSon.aEnvoyer(depot.charger().values).chunked(100)) {
            if (arret()) break
            val fiches = lot.map { a ->
                val (desc, mb, genre) = extra(a.cle)
                PlanAnalysesSon.fiche(a, desc, mb, genre)
            }
            // A refused batch stops sending. Earlier batches stay marked as known.
            if (!envoyer(fiches)) break
            // Batches are marked as known to the site only after a successful send.
            depot.ranger(lot.map { it.copy(siteConnu = true) })
            total += lot.size
        }
        return total
    }
}
