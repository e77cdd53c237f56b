package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Rattachement
import fr.talraria.acemymusic.coeur.ReferenceObtenir
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.coeur.SuppressionFichiers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class IndexMusiqueLocale(
    private val contexte: Context,
    private val musique: MusiqueLocale,
    /** Dépôt Room : associations, attentes et index des fichiers. */
    private val local: DepotLocal,
) {
    /**
     * SupervisorJob keeps one failed write from cancelling the others, and the empty handler
     * silently drops any exception that escapes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    // --- État publié -------------------------------------------------------

    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())
    @Volatile private var associations: Map<String, String> = emptyMap()
    private val _associationsVersion = MutableStateFlow(0)
    // Source (code) par clé.
    @Volatile private var sources: Map<String, String> = emptyMap()

    // --- Mutations ligne par ligne -----------------------------------------

    /** Enregistre l'empreinte recalculée d'un fichier, en mémoire puis dans Room. */
    fun majSha(id: Long, sha: String) {
        // An unknown id leaves the map unchanged, but the Room write is still launched.
        _fiches.update { it[id]?.let { f -> it + (id to f.copy(sha = sha)) } ?: it }
        scope.launch { runCatching { local.majSha(id, sha) } }
    }

    /** Retire des fichiers de l'index par id. */
    fun oublier(ids: Collection<Long>) {
        _fiches.update { it - ids.toSet() }
        musique.publier(_fiches.value.values.map(::morceau))
        // Re-reading starts only after the Room write, even if that write fails.
        scope.launch { runCatching { local.majFichiers(emptyList(), ids.toList()) }; relire(false) }
    }

    /** Replace des fichiers dans l'index. */
    fun remettre(l: List<FichierIndexe>) {
        if (l.isEmpty()) return
        _fiches.update { it + l.associateBy(FichierIndexe::id) }
        musique.publier(_fiches.value.values.map(::morceau))
        scope.launch { runCatching { local.majFichiers(l, emptyList()) }; relire(false) }
    }

    /** Détache les associations visant ces fichiers : elles sont lues, effacées,
     *  puis renvoyées pour [retablirAssociations]. */
    fun retirerAssociations(adresses: Set<String>): List<AssociationLocale> {
        val cles = SuppressionFichiers.associationsVisant(associations, adresses)
        if (cles.isEmpty()) return emptyList()
        // Associations are read before being deleted so they can be returned for restoring; a key
        // whose read fails is still deleted but cannot be restored.
        val detenues = cles.mapNotNull { runCatching { local.association(it) }.getOrNull() }
        associations = associations - cles
        sources = sources - cles
        // The associations map is a plain volatile field, so collectors learn of a change only
        // through this version counter.
        _associationsVersion.update { it + 1 }
        cles.forEach { cle -> runCatching { local.dissocier(cle) } }
        return detenues
    }

    /** Rétablit exactement les associations retirées, Room compris. */
    fun retablirAssociations(l: List<AssociationLocale>) {
        if (l.isEmpty()) return
        associations = associations + l.associate { it.cle to it.uri }
        sources = sources + l.associate { it.cle to it.source }
        _associationsVersion.update { it + 1 }
        l.forEach { a -> runCatching { local.retablir(a) } }
    }

    // --- Rattachement des fichiers aux titres en attente -------------------

    private val _evenements = MutableStateFlow<List<EvenementRattachement>>(emptyList())
    val evenements: StateFlow<List<EvenementRattachement>> = _evenements.asStateFlow()

    /**
     * Relie des fichiers tout juste indexés aux titres en attente. Décision dans
     * [Rattachement] ; une empreinte sûre associe directement, sinon un
     * rattachement est proposé.
     */
    private fun rattacher(nouveaux: List<FichierIndexe>, maintenant: Long) {
        // Attentes de moins d'un jour ; les plus anciennes sont purgées.
        val attentes = runCatching {
            // With the one-day window, 86400 means maintenant is counted in seconds.
            val depuis = maintenant - 86400L
            local.purgerAttentes(depuis)
            local.attentes(depuis)
        }.getOrElse { emptyList() }
            .map { Rattachement.Attente(it.artiste, it.titre, it.depuis, it.appli) }.toMutableList()
        for (f in nouveaux) {
            val m = morceau(f)
            var decision = Rattachement.decider(attentes, m, maintenant)
            // L'empreinte, si elle est sûre, l'emporte sur la décision par le nom ;
            // sans décision, elle parcourt toutes les attentes actives.
            val candidats = decision?.let { listOf(it.attente) } ?: Rattachement.actives(attentes, maintenant)
            val viaEmpreinte = runCatching {
                preuveEmpreinte(f, candidats)
            }.getOrNull()?.takeIf { it.certitude == Rattachement.Certitude.SURE }
            // A SURE fingerprint proof overrides the name-based decision; with neither, the file
            // is skipped.
            decision = viaEmpreinte ?: decision ?: continue
            // Removing the claimed wait keeps a later file in the same batch from matching it.
            attentes.remove(decision.attente)

            val evenement = if (viaEmpreinte != null) {
                // The previous association is read before it is overwritten so the event can carry
                // it.
                val avant = runCatching { local.association(decision.attente.cle) }.getOrNull()
                associerUri(
                    decision.attente.artiste, decision.attente.titre, f.uri,
                    "rattachement", SuggestionsAssociation.Source.EMPREINTE.code, "sure",
                )
                runCatching { local.finAttente(decision.attente.cle) }
                EvenementRattachement.Associe(decision.attente, f, avant)
            } else {
                // Cohérence de durée entre le fichier et la référence en cache du titre.
                val candidat = runCatching {
                    (contexte.applicationContext as RadiosApp).obtenir.enCache(decision.attente.artiste, decision.attente.titre)
                }.getOrNull()
                // Rounds milliseconds to the nearest second, so 2499 ms gives 2 and 2500 ms gives
                // 3.
                val coherence = ReferenceObtenir.coherenceDuree(((f.dureeMs + 500) / 1000).toInt(), candidat)
                EvenementRattachement.Propose(
                    decision.attente, f,
                    decision.raison + coherence?.let { " · $it" }.orEmpty(),
                )
            }
            // Events accumulate and are never cleared here.
            _evenements.update { it + evenement }
        }
    }

}
