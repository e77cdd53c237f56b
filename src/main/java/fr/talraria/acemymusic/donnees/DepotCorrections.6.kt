package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.CorrectionProposee
import fr.talraria.acemymusic.coeur.DernierMot
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.EcritureTags
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.Identifiant
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DepotCorrections(internal val app: RadiosApp) {

    companion object

    private val dossier = File(app.filesDir, "identification")
    private val dossierSecours = File(dossier, "secours")
    private val dossierPrepares = File(dossier, "prepares")
    private val flux = FluxFichiers(app)

    private val verrou = Mutex()

    private val _entrees = MutableStateFlow<Map<Long, EntreeFichierAIdentifier>>(emptyMap())

    suspend fun preparer(
        f: FichierIndexe,
        valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray?,
        nature: String,
        changements: List<String>,
        sources: String,
        identifiants: Map<Identifiant, List<String>> = emptyMap(),
    ): Result<EcriturePreparee> = withContext(Dispatchers.IO) {
        val quoi = "préparation ($nature)"
        try {
            val sure = verdict(f)
            // A format is used only when the verdict is sure; otherwise preparation fails with the
            // verdict's reason.
            val format = if (sure.sure) sure.format else null
            if (format == null) throw ErreurTags(sure.raison)
            flux.verifierEspace(dossier, f.taille, 2)
            dossierSecours.mkdirs(); dossierPrepares.mkdirs(); rangerPrepares()
            val base = base(f)
            val secours = File(dossierSecours, "$base.bin")
            val nouveau = File(dossierPrepares, "$base.bin")
            try {
                val taille = flux.copierVers(uri(f), secours)
                // Tags are read from the backup copy, not from the source uri.
                val det = EcritureTags.preparer(format, { FileInputStream(secours) }, valeurs, pochette, nouveau, identifiants)
                val cles = clesAudio(f.nom, { FileInputStream(secours) }, { FileInputStream(nouveau) })
                Result.success(EcriturePreparee(f, format, nouveau, det.empreinte, taille, secours, nature, changements, sources, cles))
            } catch (t: Throwable) {
                // Any failure after this point deletes both the backup and the prepared file, so
                // no stray copies are left, then lets the outer handler log and wrap the error.
                secours.delete()
                nouveau.delete()
                throw t
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown rather than turned into a failed Result, so the coroutine
            // stops instead of logging a cancellation as a tag error.
            throw ce
        } catch (t: Throwable) {
            journaliser(quoi, f, t)
            Result.failure(t as? ErreurTags ?: ErreurTags(EcritureLocale.messageErreur(t)))
        }
    }

    fun abandonner(p: EcriturePreparee) {
        p.secours.delete()
        p.nouveau.delete()
    }

    suspend fun appliquer(p: EcriturePreparee, serie: Long? = null, relire: Boolean = true): Result<String> = withContext(Dispatchers.IO) {
        // The mutex allows only one write to be applied at a time.
        val resultat: Result<String> = verrou.withLock {
            val quoi = "écriture (${p.nature})"
            try {
                Result.success(appliquerSansVerrou(p, serie, relire))
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                journaliser(quoi, p.fiche, t)
                Result.failure(if (t is ErreurTags) t else ErreurTags(EcritureLocale.messageErreur(t)))
            } finally {
                // The prepared file is deleted whether the write succeeds or fails; the backup is
                // kept.
                p.nouveau.delete()
            }
        }
        // Hors du verrou : les tags connus du fichier réécrit sont oubliés
        if (resultat.isSuccess && p.nature == "tags") {
            // A failure to forget known tags is swallowed so it cannot turn a successful write
            // into a failure.
            runCatching { app.tagsConnus.oublier(listOf(p.fiche.id)) }
        }
        resultat
    }

    // --- État dérivé ---

    fun regleALaMain(id: Long): Boolean {
        val corrigee = CorrectionProposee.corrige(_entrees.value[id], app.journal.toutes().any { it.id == id && it.nature == "tags" })
        return DernierMot.regle(corrigee, app.controles.verifie(id))
    }
}
