package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.MemeFichier
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

class IndexMusiqueLocale(context: Context) {
    /** Le stockage local de l'index et des associations. */
    val local = DepotLocal(context)

    /**
     * SupervisorJob keeps one failing launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** La carte servie aux lectures, soit l'index en mémoire, par id de fichier. */
    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())

    /**
     * Les associations « clé de titre → uri », reflet de [local] gardé en mémoire.
     *
     * C'est la vue rapide servie à [associe], modifiée à chaque changement d'association.
     */
    @Volatile private var associations: Map<String, String> = emptyMap()

    /** Génération des associations : augmentée à chaque changement d'association. */
    private val _associationsVersion = MutableStateFlow(0)

    /** Les fiches des fichiers disparus récemment, relues par défaut par [retrouver]. */
    private val disparusRecents = ConcurrentHashMap<Long, FichierIndexe>()

    /**
     * Les sources des associations, par clé : comment le titre a été relié à ce fichier.
     *
     * Une clé absente retombe sur [SuggestionsAssociation.Source.MAIN] dans [sourceDe].
     */
    @Volatile private var sources: Map<String, String> = emptyMap()

    /**
     * Enregistre un lot d'associations en mémoire, puis dans [local] en un seul appel.
     * Relit l'index ensuite seulement si [relireApres].
     */
    suspend fun associerLot(lots: List<AAssocier>, relireApres: Boolean) {
        // An empty batch with no reload requested has nothing to do.
        if (lots.isEmpty() && !relireApres) return
        if (lots.isNotEmpty()) {
            // Memory and the version are updated before the disk write, so readers see the new
            // links at once. A failed write is ignored and the in-memory value stays.
            associations = associations + lots.associate { it.cle to it.uri }
            sources = sources + lots.associate { it.cle to it.source }
            _associationsVersion.update { it + 1 }
            // Seconds since the epoch, shared by every row of the batch.
            val le = System.currentTimeMillis() / 1000
            withContext(Dispatchers.IO) {
                runCatching {
                    local.associerTous(
                        lots.map {
                            AssociationLocale(
                                it.cle, it.uri, le, "main", it.confiance, it.source
                            )
                        }
                    )
                }
            }
        }
        // The reload also runs for an empty batch when it is requested.
        if (relireApres) relire(false)
    }

    /**
     * Enlève l'association car l'utilisateur la juge inexacte. La ligne reçoit une marque de
     * rejet persistante (uri vide, source « refus »).
     *
     * @return l'association existante avant refus, ou null si aucune ligne n'existait ou si la
     *   lecture a échoué ; à passer à [retablir] pour annuler.
     */
    fun dissocier(artiste: String, titre: String): AssociationLocale? {
        val cle = Normalisation.cleAime(artiste, titre)
        // The previous row is read before it is overwritten so that [retablir] can undo the
        // refusal. A failed read gives null, and [retablir] then deletes the row instead of
        // restoring it.
        val avant = runCatching { local.association(cle) }.getOrNull()
        // The refusal is stored as an empty uri rather than by removing the key, so [associe]
        // returns null while the key still records that this title was rejected.
        associations = associations + (cle to "")
        sources = sources + (cle to "refus")
        _associationsVersion.update { it + 1 }
        scope.launch {
            runCatching {
                local.associer(
                    cle,
                    "",
                    "main",
                    "sure",
                    "refus"
                )
            }
            // The index is reloaded only after the write, so the reload sees the refusal.
            relire(false)
        }
        return avant
    }

    /** Rétablit l'état exact mis en mémoire avant un refus immédiatement annulé. */
    fun retablir(artiste: String, titre: String, avant: AssociationLocale?) {
        val cle = Normalisation.cleAime(artiste, titre)
        associations =
            if (avant != null) {
                associations + (cle to avant.uri)
            } else {
                associations - cle
            }
        sources =
            if (avant != null) {
                sources + (cle to avant.source)
            } else {
                sources - cle
            }
        _associationsVersion.update { it + 1 }
        scope.launch {
            // With no previous row, the key is removed completely rather than written back.
            runCatching { if (avant != null) local.retablir(avant) else local.dissocier(cle) }
            relire(false)
        }
    }

    /**
     * Réattribue immédiatement à [nouvelle] les associations pointant vers [ancienne], puis
     * corrige le stockage local.
     */
    fun remplacerUri(ancienne: String, nouvelle: String) {
        // Identical uris would only bump the version for nothing.
        if (ancienne == nouvelle) return
        // Only keys pointing exactly at [ancienne] move. Their sources are left as they were.
        val cles = associations.filterValues { it == ancienne }.keys
        if (cles.isEmpty()) return
        associations = associations + cles.associateWith { nouvelle }
        _associationsVersion.update { it + 1 }
        scope.launch { runCatching { local.remplacerUri(cles, nouvelle) } }
    }

    /**
     * Retrouve la fiche de [id] dans l'index du moment ; à défaut, celle qui porte la même clé
     * audio que [avant], puis celle que [MemeFichier] juge identique à [avant]. [avant] vient
     * par défaut des disparitions récentes ([disparusRecents]).
     */
    fun retrouver(id: Long, avant: FichierIndexe? = disparusRecents[id]): FichierIndexe? {
        _fiches.value[id]?.let { return it }
        // Without an earlier record, only the id lookup is possible.
        avant ?: return null
        avant.cleAudio?.let { c ->
            _fiches.value.values.firstOrNull { it.cleAudio == c }?.let { return it }
        }
        // This is the last resort after the exact id and the audio key. The first match in map
        // order wins.
        return _fiches.value.values.firstOrNull { like ->
            MemeFichier.meme(avant.taille, avant.dureeMs, avant.sha256, like.taille, like.dureeMs, like.sha256)
        }
    }

    /**
     * Comment le titre est relié : la source portée par l'association, ou, à défaut, la
     * méthode d'appariement qui relie le fichier [id] au titre. Null si rien ne relie le
     * morceau à ce fichier.
     */
    fun sourceDe(artiste: String, titre: String, id: Long): SuggestionsAssociation.Source? {
        // A refused association is empty, so it falls through to the file-matching methods below.
        if (!associe(artiste, titre).isNullOrEmpty()) {
            // A missing or unrecognised source code counts as a manual link.
            return SuggestionsAssociation.Source.depuisCode(sources[Normalisation.cleAime(artiste, titre)])
                ?: SuggestionsAssociation.Source.MAIN
        }
        val fiche = _fiches.value[id] ?: return null
        val m = fiche.morceau() ?: return null
        val methode = IndexLocal.methode(m, artiste, titre, false)
        return when (methode) {
            IndexLocal.MethodeCorrespondance.ETIQUETTES -> SuggestionsAssociation.Source.CLE_EXACTE
            IndexLocal.MethodeCorrespondance.NOM_FICHIER -> SuggestionsAssociation.Source.NOM
            IndexLocal.MethodeCorrespondance.CLE_SOUPLE -> SuggestionsAssociation.Source.CLE_SOUPLE
            IndexLocal.MethodeCorrespondance.ASSOCIATION -> SuggestionsAssociation.Source.MAIN
        }
    }

    /**
     * L'uri du fichier associé à ce titre (clé « artiste|titre » normalisée), ou null si rien
     * n'est associé ou si l'association a été refusée.
     */
    fun associe(artiste: String, titre: String): String? =
        associations[Normalisation.cleAime(artiste, titre)]?.takeIf { it.isNotEmpty() }

    /**
     * Le détail de l'association enregistrée pour ce morceau, ou null s'il n'y en a pas ou si
     * la lecture échoue.
     */
    fun associationDe(artiste: String, titre: String): AssociationLocale? =
        runCatching { local.association(Normalisation.cleAime(artiste, titre)) }.getOrNull()

}
