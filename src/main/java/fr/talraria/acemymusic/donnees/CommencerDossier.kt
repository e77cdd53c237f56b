package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.LotTagsDossier
import kotlinx.coroutines.sync.withLock

/**
 * Prépare la session à partir des pistes d'un dossier : récupère les fiches indexées,
 * écarte celles que les contrôles signalent (sauf si [inclureControles]), mémorise
 * l'analyse, puis ouvre la session et la lance.
 */
suspend fun DepotTaguerDossier.commencerDossier(
    ids: List<Long>,
    cle: String,
    libelle: String,
    inclureControles: Boolean,
) {
    val fichiers = ids.mapNotNull { app.locaux.fiche(it) }
    // If the checks throw, no file is flagged and the session still starts.
    val controles = runCatching { app.controles.raisons(fichiers) }.getOrDefault(emptyMap())
    // With inclureControles every file is kept, so exclus is 0; ids without a record count
    // nowhere.
    val propres = fichiers.filter { inclureControles || controles[it.id] == null }
    val analyse = LotTagsDossier.Analyse(
        cle = cle,
        libelle = libelle,
        ids = propres.map { it.id },
        inclureControles = inclureControles,
        exclus = fichiers.size - propres.size,
        le = System.currentTimeMillis(),
    )
    // State changes together under the lock; opening and launching happen after it is released.
    verrou.withLock {
        charge = true
        _analyse.value = analyse
        garder(analyse)
    }
    _ouvert.value = true
    lancer()
}
