package fr.talraria.acemymusic.donnees

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Lance une coroutine de recherche par fichier, bornée par `sem`, et attend qu'elles
 * aient toutes fini. Un échec de recherche compte comme « non trouvée ».
 */
internal suspend fun CoroutineScope.lancerRecherches(
    aFaire: List<FichierIndexe>,
    sem: Semaphore,
    continuer: () -> Boolean,
    hd: PochettesHd,
    faits: Ref.IntRef,
    trouvees: Ref.IntRef,
): List<Unit> {
    return aFaire.map { f ->
        async {
            sem.withPermit {
                // Checked after the permit is taken, so queued searches skip their work once
                // continuer turns false.
                if (continuer()) {
                    faits.element++
                    hd._enCours.value = "Recherche ${faits.element}/${aFaire.size}…"
                    // Any exception counts as not found and does not fail the other searches.
                    val ok = runCatching { hd.chercherFichier(f) }.getOrDefault(false)
                    if (ok) trouvees.element++
                }
            }
        }
    }.awaitAll()
}
