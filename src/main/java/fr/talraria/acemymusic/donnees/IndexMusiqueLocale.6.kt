package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.IdentiteFichiers
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.Normalisation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Index des fichiers musicaux de l'appareil, tenu en mémoire et enregistré dans [local].
 */
class IndexMusiqueLocale(
    private val contexte: Context,
    internal val local: DepotLocal,
    private val scope: CoroutineScope,
) {

    @Volatile
    private var rattrapage: Job? = null

    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())

    @Volatile
    private var associations: Map<String, String> = emptyMap()
    private val _associationsVersion = MutableStateFlow(0)

    /** **Une seule** relecture à la fois. */
    private val verrouRelire = Mutex()

    private val _identites =
        MutableStateFlow<Map<String, IdentiteFichiers.Resolution>>(emptyMap())
    val identites: StateFlow<Map<String, IdentiteFichiers.Resolution>> = _identites

    /**
     * Complète l'année d'un morceau depuis sa fiche indexée, si celle-ci vient du MediaStore
     * et décrit le même fichier (même taille, même date de modification).
     */
    private fun avecAnnee(map: Map<Long, FichierIndexe>, morceau: Morceau): Morceau {
        if (morceau.annee != null) return morceau
        val indexe = map[morceau.id] ?: return morceau
        // The year is taken only from a MediaStore entry with the same size and date, and an
        // existing year is never overwritten.
        if (indexe.source != "mediastore" || indexe.taille != morceau.taille ||
            indexe.modifie != morceau.modifie
        ) return morceau
        return morceau.copy(annee = indexe.annee)
    }

    /**
     * Complète en local, par lots de 200, les identifiants des fiches qui en manquent, les
     * enregistre puis met à jour l'index des corrections. Un seul rattrapage tourne à la fois.
     */
    private fun rattraperIdentifiants() {
        // Skip if a catch-up is still running; a finished or absent job allows a new one.
        if (rattrapage?.isActive == true) return
        rattrapage = scope.launch(Dispatchers.IO) {
            do {
                // The lock keeps this batch from interleaving with a reread, so reading the
                // missing ids, saving them and publishing them happen together.
                val lots = verrouRelire.withLock {
                    val lus = _fiches.value.values
                        .filter(IdentifiantsLocaux::aLire)
                        .take(200)
                        .map { IdentifiantsLocaux.avec(contexte, it) }
                    // If saving fails, nothing is published and the empty result stops the loop,
                    // so memory never holds identifiers the store refused.
                    if (lus.isEmpty() || runCatching { local.majFichiers(lus, emptyList()) }.isFailure) {
                        emptyList()
                    } else {
                        _fiches.update { f -> f + lus.associateBy { it.id } }
                        lus
                    }
                }
                if (lots.isEmpty()) return@launch
                // A failure while updating corrections is ignored, and the next batch still runs.
                runCatching {
                    val corrections = (contexte.applicationContext as RadiosApp).corrections
                    corrections.majIndex(lots, emptyList(), _fiches.value.values)
                }
            } while (lots.size >= 200)
        }
    }

    /** Note une écoute : compteur de lectures et date de la dernière écoute. */
    fun noterEcoute(id: Long) {
        // Seconds since the epoch.
        val quand = System.currentTimeMillis() / 1000
        _fiches.update { f ->
            f[id]?.let { s -> f + (id to s.copy(lectures = s.lectures + 1, derniereEcoute = quand)) }
                ?: f
        }
        // Recorded asynchronously even if the id is not in memory, and any failure is ignored.
        scope.launch { runCatching { local.ecoute(id, quand) } }
    }

    /** Reporte les résultats d'analyse (BPM, volume, gain, crête, SHA-256) sur la fiche
     * indexée, puis les enregistre. */
    fun majAnalyse(f: FichierIndexe) {
        _fiches.update { m ->
            if (m[f.id] == null) m
            else m + (f.id to m.getValue(f.id).copy(
                bpm = f.bpm, bpmConfiance = f.bpmConfiance,
                volumeLufs = f.volumeLufs, gainDb = f.gainDb, crete = f.crete, sha256 = f.sha256,
            ))
        }
        runCatching { local.majAnalyse(f) }
    }

    /**
     * Remplace une clé audio dans le dépôt et, pour [fichier], dans la fiche en mémoire.
     * Rend le nombre d'entrées touchées.
     */
    fun remplacerCle(avant: String, apres: String, fichier: Long?): Int {
        val touches = local.remplacerCle(avant, apres, fichier)
        if (fichier != null) {
            _fiches.update { f ->
                val s = f[fichier] ?: return@update f
                // Only rewrite if the in-memory key is still the old one.
                if (s.cleAudio == avant) f + (fichier to s.copy(cleAudio = apres)) else f
            }
        }
        // Une clé changée peut modifier les associations suivies par clé : on rejoue le suivi.
        if (touches > 0) suivreParCle()
        return touches
    }

    /**
     * Promeut une clé audio stable sur une fiche déjà indexée. Le contrôle de signature
     * (taille, date de modification) évite de réécrire une métadonnée observée sur un fichier
     * différent.
     */
    fun majCle(f: FichierIndexe, cle: String, sha: String) {
        _fiches.update { m ->
            val s = m[f.id] ?: return@update m
            // If the size or modification date differs, the in-memory entry stays as it was.
            if (s.taille != f.taille || s.modifie != f.modifie) m
            else m + (f.id to s.copy(sha256 = sha, cleAudio = cle))
        }
        runCatching { local.majCle(f, cle, sha) }
    }

    /** Résolution d'identité connue pour un morceau, retrouvée par sa clé artiste/titre. */
    fun identite(
        artiste: String,
        titre: String,
    ): IdentiteFichiers.Resolution? =
        _identites.value[Normalisation.cleAime(artiste, titre)]

    /**
     * Rejoue le suivi par clé sur les associations enregistrées et l'index courant, et publie
     * le delta. Voir [SuiviAssociations] pour la mécanique. Rend vrai si des associations ont
     * été mises à jour.
     */
    fun suivreParCle(): Boolean {
        // If reading the store fails, nothing is published and the result is false.
        val liste = runCatching { local.associations() }.getOrNull() ?: return false
        val passe = SuiviAssociations.passe(liste, _fiches.value.values)
        // Publish and bump the version only when the states really changed, so observers can react
        // to the version.
        if (passe.etats != _identites.value) {
            _identites.value = passe.etats
            _associationsVersion.update { it + 1 }
        }
        if (passe.maj.isEmpty()) return false
        runCatching { local.majAssociations(passe.maj) }
        this.associations = this.associations + passe.maj.associate { it.cle to it.uri }
        // A second bump, so one call can raise the version by 2.
        _associationsVersion.update { it + 1 }
        return true
    }
}
