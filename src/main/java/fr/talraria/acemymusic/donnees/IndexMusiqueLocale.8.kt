package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.ComparaisonChromaprint
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.Rattachement
import fr.talraria.acemymusic.coeur.RattachementEmpreinte
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.lecture.LecteurExtrait
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class IndexMusiqueLocale(private val contexte: Context) {

    private val local = DepotLocal(contexte)
    /**
     * With SupervisorJob, one failed launch does not cancel the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())
    /**
     * The whole map is replaced, never mutated, so a volatile reference is enough for readers on
     * other threads.
     */
    @Volatile
    private var associations: Map<String, String> = emptyMap()
    private val _associationsVersion = MutableStateFlow(0)
    private val _evenements = MutableStateFlow<List<EvenementRattachement>>(emptyList())

    /**
     * Preuve acoustique (Chromaprint) : compare l'empreinte du fichier à celle du fichier déjà associé à
     * chaque candidat, puis laisse `RattachementEmpreinte` décider. Un candidat sans fichier associé, sans
     * empreinte, ou dont le fichier associé est ce même fichier, n'a pas de mesure (null).
     */
    private fun preuveEmpreinte(f: FichierIndexe, candidats: List<Rattachement.Attente>): Rattachement.Decision? {
        // An empty candidate list returns before the fingerprint store is opened.
        if (candidats.isEmpty()) return null
        val acousti = DepotEmpreintesAcoustid.de(contexte)
        // L'empreinte du fichier entrant — absente : aucune mesure n'est transmise.
        val mon = acousti.parSignature(f.uri, f.taille, f.modifie)?.brute()
        // With no fingerprint for the incoming file, the candidates still go to `decider`, but
        // with no measures.
        val preuves = if (mon == null) {
            emptyMap()
        } else {
            candidats.associateWith { candidat ->
                val cleCand = fichier(candidat.artiste, candidat.titre) ?: return@associateWith null
                // Le fichier lui-même n'est pas comparé à sa propre empreinte.
                val topo = _fiches.value[cleCand]?.takeUnless { it.id == f.id } ?: return@associateWith null
                val autre = acousti.parSignature(topo.uri, topo.taille, topo.modifie)?.brute()
                    ?: return@associateWith null
                ComparaisonChromaprint.comparer(mon, autre)
            }
        }
        return RattachementEmpreinte.decider(candidats, preuves, null)
    }

    /**
     * Associe un fichier par son empreinte acoustique et l'enregistre comme un événement annulable.
     * `precedente` est capté AVANT l'association : c'est lui qu'`annuler` rétablira.
     */
    fun associerParEmpreinte(attente: Rattachement.Attente, fichier: FichierIndexe) {
        // Capté avant l'association : c'est lui qu'`annuler` rétablira si l'adoption se révèle mauvaise.
        val precedente = runCatching { local.association(attente.cle) }.getOrNull()
        associerUri(
            attente.artiste, attente.titre, fichier.uri, "empreinte", SuggestionsAssociation.Source.EMPREINTE.code, "sure",
        )
        _evenements.update { it + EvenementRattachement.Associe(attente, fichier, precedente) }
    }

    /** Retire l'événement de la liste. */
    fun vu(ev: EvenementRattachement) {
        _evenements.update { it - ev }
    }

    /**
     * Annule un rattachement. Les associations en mémoire basculent immédiatement (avant la relecture),
     * puis l'association précédente est rétablie sur disque (ou l'association supprimée) et l'index relu.
     */
    fun annuler(ev: EvenementRattachement.Associe) {
        // The event is removed first, so it cannot be undone a second time while the coroutine
        // runs.
        vu(ev)
        val cle = ev.attente.cle
        // 1) Associations en mémoire : mise à jour immédiate (avant tout suspend).
        var courant = associations
        // The swap happens before the coroutine starts, so readers see the restored or removed
        // association right away, even while the disk write is still pending.
        courant = if (ev.precedente != null) courant + (cle to ev.precedente.uri) else courant - cle
        associations = courant
        // Bumping the version tells observers that the map changed. The map itself is not a flow.
        _associationsVersion.update { it + 1 }
        // 2) Persistance + attente, puis 3) relecture.
        scope.launch {
            // A failed restore, dissociation or wait record is swallowed here, so the index is
            // still reread.
            runCatching {
                if (ev.precedente != null) local.retablir(ev.precedente) else local.dissocier(cle)
                // L'attente n'est recréée que si elle ne vient pas de l'empreinte acoustique.
                if (ev.attente.appli != "empreinte") local.attendre(
                    AttenteRattachement(cle, ev.attente.artiste, ev.attente.titre, ev.attente.depuis, ev.attente.appli),
                )
            }
            // This runs whether or not the persistence above succeeded.
            relire(false)
        }
    }

    /** Accepte une proposition en associant le fichier à la chanson attendue. Sans choix explicite,
     *  n'accepte que si ce fichier est en cours d'écoute. */
    fun accepter(ev: EvenementRattachement.Propose, choisi: Boolean = false) {
        // Without an explicit choice, this returns silently and the proposal stays in the list.
        if (!choisi && !LecteurExtrait.estEcoute(ev.fichier.id)) return
        vu(ev)
        associerUri(ev.attente.artiste, ev.attente.titre, ev.fichier.uri, "rattachement", "attente", "forte")
    }

    /** Une association (artiste brut, titre brut, uri) prête à persister. */
    data class AAssocier(val artiste: String, val titre: String, val uri: String, val source: String, val confiance: String) {
        /**
         * The key is recomputed on every access, from the raw artist and title.
         */
        val cle get() = Normalisation.cleAime(artiste, titre)
    }

    /**
     * Ce que l'index a décidé lors d'un rattachement : une association posée automatiquement, ou une
     * proposition à confirmer.
     */
    sealed class EvenementRattachement {
        abstract val attente: Rattachement.Attente
        abstract val fichier: FichierIndexe

        /**
         * Un rattachement posé automatiquement que l'utilisateur peut défaire si le morceau est faux.
         * `precedente` (l'ancienne association, s'il y en avait une) est capté AVANT l'association : c'est
         * ce qu'`annuler` rétablit, ce qui défait aussi bien une association nouvelle qu'un remplacement.
         */
        data class Associe(override val attente: Rattachement.Attente, override val fichier: FichierIndexe, val precedente: AssociationLocale?) : EvenementRattachement()

        /** Proposition à confirmer : l'utilisateur peut l'accepter. */
        data class Propose(override val attente: Rattachement.Attente, override val fichier: FichierIndexe, val raison: String) : EvenementRattachement()
    }

    /** Relevé d'un passage : date, durée et décomptes des fichiers. */
    data class Releve(val le: Long, val ms: Long, val fichiers: Int, val relus: Int, val disparus: Int)
}
