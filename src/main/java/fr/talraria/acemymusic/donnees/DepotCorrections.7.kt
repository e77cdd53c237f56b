package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.EcritureFaite
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.FichiersAIdentifier
import fr.talraria.acemymusic.coeur.JournalEcritures
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.coeur.menage.ReglesOperations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DepotCorrections(
    internal val app: RadiosApp,
    private val local: DepotLocal,
    private val flux: FluxFichiers,
) {

    private val _entrees = MutableStateFlow<Map<Long, EntreeFichierAIdentifier>>(emptyMap())
    private val _versionJournal = MutableStateFlow(0)
    val versionJournal: StateFlow<Int> = _versionJournal

    val rangerCorrection: RangerCorrection by lazy { RangerCorrection(this) }

    /** Écrit la copie préparée dans le fichier vivant, la contrôle, puis la
     *  consigne au journal. En cas d'échec, la copie de secours est remise. */
    private fun appliquerSansVerrou(p: EcriturePreparee, serie: Long?, relire: Boolean): String {
        val uri = uri(p.fiche)
        // Garde d'empreinte : le fichier a pu changer depuis l'aperçu.
        if (flux.empreinte(uri) != p.empreinteAvant) {
            abandonner(p)
            throw ErreurTags("le fichier a changé depuis l'aperçu : rien n'est écrit")
        }
        val faite = EcritureFaite(
            p.fiche.id,
            p.fiche.nom,
            p.nature,
            System.currentTimeMillis() / 1000,
            p.secours.name,
            p.empreinteAvant,
            p.empreinteNouveau,
            p.changements,
            p.sources,
            p.cles.first,
            p.cles.second,
        )
        // Passing a series groups this operation with others; null starts a new series of one.
        val operation = ReglesOperations.depuisEcriture(faite, serie ?: app.journal.nouvelleSerie())
            .copy(confirmee = false)
        // The operation is journaled unconfirmed before the live file is touched, so an
        // interrupted write still leaves a record naming the backup copy. It is confirmed only
        // after the written file passes the fingerprint check.
        app.journal.ajouter(listOf(operation))
        try {
            flux.ecrireDepuis(uri, p.nouveau)
            if (flux.empreinte(uri) != p.empreinteNouveau) {
                throw ErreurTags("contrôle : le fichier relu n'est pas celui écrit")
            }
        } catch (e: Throwable) {
            journaliser("écriture (${p.nature})", p.fiche, e)
            // L'entrée du journal n'est retirée que si la remise est contrôlée.
            val remis = try {
                flux.ecrireDepuis(uri, p.secours)
                flux.empreinte(uri) == p.empreinteAvant
            } catch (e1: Throwable) {
                journaliser("remise du fichier d'origine", p.fiche, e1)
                false
            }
            // The entry stays in the journal unless the backup was rewritten and its fingerprint
            // matches the original, so Undo can still find it.
            if (remis) {
                app.journal.retirer(listOf(operation))
            }
            val suite = if (remis) {
                "fichier d'origine remis."
            } else {
                "fichier d'origine à remettre : copie de secours ${p.secours.name} (↶ Annuler)."
            }
            // An ErreurTags keeps its own message with the outcome appended; other errors are
            // formatted with the same outcome.
            throw ErreurTags(
                if (e is ErreurTags) "${e.message} ; $suite"
                else EcritureLocale.messageErreur(e, suite)
            )
        }
        if (p.cles.first.isNotEmpty()) {
            app.clesAudio.suivre(p.cles.first, p.cles.second, p.fiche.id)
        }
        app.journal.confirmer(operation)
        if (p.nature == "tags") {
            val entree = FichiersAIdentifier.corrige(_entrees.value[p.fiche.id], p.fiche.id, faite.le)
            val resultat = runCatching {
                local.majACorriger(listOf(ligne(entree)), emptyList())
            }
            // The in-memory entry follows the stored one only if local persistence succeeded. A
            // failure here is ignored and the write still reports success.
            if (resultat.isSuccess) {
                _entrees.update { it + (entree.id to entree) }
            }
        }
        // Bumped for every nature, so journal observers refresh after any confirmed write.
        _versionJournal.value++
        if (relire) {
            app.locaux.rescanner()
        }
        // Any nature other than "tags" or "duree" is reported as an embedded cover.
        return when (p.nature) {
            "tags" -> "Tags écrits et contrôlés (audio identique)."
            "duree" -> "Durée réparée et contrôlée (audio identique)."
            else -> "Pochette intégrée et contrôlée (audio identique)."
        }
    }

    fun journal(): List<EcritureFaite> = app.journal.ecritures()

    suspend fun derniereEcriture(f: FichierIndexe): Pair<EcritureFaite, Boolean>? =
        withContext(Dispatchers.IO) {
            val e = app.journal.derniereEcriture(f.id)?.versEcriture() ?: return@withContext null
            // If the fingerprint cannot be read, null is passed and annulable decides from that.
            e to JournalEcritures.annulable(e, flux.runCatching { empreinte(uri(f)) }.getOrNull())
        }

    /** Dernière correction d'un morceau (toutes ses opérations, dans l'ordre), et
     * si elle est encore annulable ; null si jamais corrigé. L'empreinte du
     * fichier n'est lue que si la correction comporte une écriture. */
    suspend fun derniereCorrection(f: FichierIndexe): Pair<List<Operation>, Boolean>? =
        withContext(Dispatchers.IO) {
            val operations = RangementCorrection.derniereCorrection(app.journal.toutes(), f.id)
            if (operations.isEmpty()) return@withContext null
            val indiceCf = operations.indexOfFirst { c -> c.ecriture }
            val empreinte = if (indiceCf >= 0) {
                flux.runCatching { empreinte(uri(f)) }.getOrNull()
            } else null
            operations to RangementCorrection.annulable(operations, f.nom, f.dossier, empreinte)
        }

    companion object
}
