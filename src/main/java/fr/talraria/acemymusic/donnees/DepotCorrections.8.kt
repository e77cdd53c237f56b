package fr.talraria.acemymusic.donnees

import android.os.Environment
import fr.talraria.acemymusic.coeur.EcritureFaite
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.EtatFichierAIdentifier
import fr.talraria.acemymusic.coeur.FichiersAIdentifier
import fr.talraria.acemymusic.coeur.JournalEcritures
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

// This file shows one part of the class DepotCorrections. This part holds the
// code that undoes a correction on a file and the code that renames a file.
// Members used here but declared in other parts of the class:
//   private fun ligne(e: EntreeFichierAIdentifier): LigneACorriger
//   suspend fun marquer(id: Long, etat: EtatFichierAIdentifier): Unit
//   fun suivi(f: FichierIndexe): Boolean
//   private fun uri(f: FichierIndexe): Uri
//   private fun journaliser(quoi: String, f: FichierIndexe, t: Throwable)
//   private fun base(f: FichierIndexe): String
//   abstract class IssueAnnulation
/**
 * Traitement des fichiers de musique trouvés sur le téléphone.
 */
class DepotCorrections(private val local: DepotLocal, internal val app: RadiosApp) {

    /**
     * Annule une correction en reprenant la copie de secours enregistrée.
     *
     * Deux cas distincts :
     *  - le fichier a déjà l'état « avant » : on ne réécrit rien, l'écriture est
     *    seulement retirée du journal ;
     *  - sinon, on reprend la copie de secours. On refuse cependant un fichier qui a
     *    changé depuis la correction, sauf si l'écriture attend encore d'être faite
     *    dans le journal. Après la reprise, le fichier est contrôlé ; si le contrôle
     *    échoue, le fichier corrigé est remis.
     */
    suspend fun annuler(f: FichierIndexe, e: EcritureFaite, relire: Boolean): IssueAnnulation =
        withContext(Dispatchers.IO) {
            // Undo work runs under verrou, one operation at a time.
            verrou.withLock { annulerSousVerrou(f, e, relire) }
        }

    private suspend fun annulerSousVerrou(
        f: FichierIndexe,
        e: EcritureFaite,
        relire: Boolean,
    ): IssueAnnulation {
        // Holds a copy of the corrected file so it can be put back if the check after writing
        // fails; the finally block always deletes it.
        val travail = File(dossierPrepares, "annulation-${base(f)}.bin")
        return try {
            val uri = uri(f)
            val actuel = flux.empreinte(uri)
            if (actuel == e.empreinteAvant) {
                // Le fichier est déjà tel qu'avant : on retire l'écriture du journal
                // sans réécrire le fichier.
                app.journal.retirer(
                    app.journal.toutes().filter {
                        it.ecriture && it.id == e.id && it.secours == e.secours
                    },
                )
                journalChange()
                return IssueAnnulation.Faite("Fichier déjà tel qu'avant la correction.")
            }
            // While the journal entry is not yet marked done, the change check is skipped, because
            // the correction may not have reached the file yet.
            val aConfirmer = app.journal.toutes().any {
                it.ecriture && it.id == e.id && it.secours == e.secours && !it.fait
            }
            if (!aConfirmer && !JournalEcritures.annulable(e, actuel)) {
                // Le fichier a changé depuis la correction : on ne l'écrase pas.
                return IssueAnnulation.Erreur(
                    "Le fichier a changé depuis la correction : Annuler n'est plus possible.",
                )
            }
            val source = File(dossierSecours, e.secours).takeIf { it.isFile }
            // The backup must hash to the "before" fingerprint; otherwise the restore would write
            // content other than the original.
            if (source == null || flux.empreinte(source) != e.empreinteAvant) {
                return IssueAnnulation.Erreur("Copie de secours absente ou abîmée.")
            }
            flux.verifierEspace(dossier, f.taille, 1)
            dossierPrepares.mkdirs()
            // Must run before writing, because the check below restores from this copy.
            flux.copierVers(uri, travail)
            try {
                flux.ecrireDepuis(uri, source)
            } catch (ex: SecurityException) {
                // Nothing has been written and the journal is untouched, so the caller can retry
                // once access is granted.
                return IssueAnnulation.Accord  // l'écriture demande l'accord de l'utilisateur
            }
            // Checked again after writing. On a mismatch the corrected file is put back and the
            // journal entry is kept.
            if (flux.empreinte(uri) != e.empreinteAvant) {
                flux.ecrireDepuis(uri, travail)
                return IssueAnnulation.Erreur(
                    "Contrôle après annulation échoué : le fichier corrigé est remis.",
                )
            }
            app.journal.retirer(
                app.journal.toutes().filter {
                    it.ecriture && it.id == e.id && it.secours == e.secours
                },
            )
            if (SuiviClesAudio.aSuivre(e.cleApres, e.cleAvant)) {
                app.clesAudio.suivre(e.cleApres, e.cleAvant, f.id)
            }
            // Le fichier redevient « à identifier ».
            if (e.nature == "tags") {
                val entree = _entrees.value[f.id]
                if (entree != null) {
                    val rendue = FichiersAIdentifier.marquer(
                        entree,
                        EtatFichierAIdentifier.A_IDENTIFIER,
                        System.currentTimeMillis() / 1000,
                    )
                    // The in-memory map is updated only if the store update succeeded, so the two
                    // stay in step. A store failure does not stop the undo from being reported as
                    // done.
                    if (runCatching { local.majACorriger(listOf(ligne(rendue)), emptyList()) }.isSuccess) {
                        _entrees.update { it + (rendue.id to rendue) }
                    }
                }
            }
            journalChange()
            if (relire) app.locaux.rescanner()
            IssueAnnulation.Faite("Fichier remis tel qu'il était avant la correction.")
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            journaliser("annulation", f, ex)
            IssueAnnulation.Erreur(EcritureLocale.messageErreur(ex, "le fichier n'a pas été remis."))
        } finally {
            travail.delete()
        }
    }

    /** S'il y a déjà un autre fichier du même nom dans ce dossier, on numérote plutôt qu'écraser. */
    fun nomLibre(f: FichierIndexe, voulu: String): String {
        val dejaLa = app.locaux.fiches.value.values
            .filter {
                // The file itself is excluded, so keeping its own name does not get it numbered.
                it.id != f.id &&
                    RangementLot.dossierPropre(it.dossier).equals(
                        RangementLot.dossierPropre(f.dossier),
                        true,
                    )
            }
            .map { it.nom.lowercase(Locale.ROOT) }.toSet()
        var nom = voulu
        var num = 2
        // The search is case-insensitive, and each number is applied to the original name. For
        // example, if "a.mp3" and "a (2).mp3" are taken, the names tried are avecNumero(voulu, 2)
        // and then avecNumero(voulu, 3).
        while (nom.lowercase(Locale.ROOT) in dejaLa) {
            nom = RangementLot.avecNumero(voulu, num)
            num++
        }
        return nom
    }

    /**
     * Renomme le fichier et le déplace au besoin dans un autre dossier, puis attend que
     * le téléphone connaisse le nouveau chemin avant de relire l'index.
     */
    suspend fun renommer(
        f: FichierIndexe, nouveau: String, dossier: String = f.dossier,
        serie: Long? = null, sources: String = "",
    ): Boolean {
        // Rien n'est fait pour un fichier suivi, ni s'il ne change ni de nom ni de dossier.
        if (suivi(f)) return false
        // Folders are compared after dossierPropre and without regard to case.
        if (nouveau == f.nom && RangementLot.dossierPropre(dossier).equals(
                RangementLot.dossierPropre(f.dossier), true,
            )
        ) return false
        val domaine = app.rangement.renommer(f.id, f.nom, f.dossier, nouveau, dossier, serie, sources)
        if (!domaine) return false
        journalChange()
        // Attend que le téléphone connaisse le nouveau chemin.
        val chemin = "${Environment.getExternalStorageDirectory().absolutePath}/" +
            "${RangementLot.dossierPropre(dossier)}/$nouveau"
        // The index is reread only after the media store knows the new path, so the reread sees
        // the renamed file.
        app.musique.attendreMediaStore(f.id, chemin)
        app.locaux.relire(false)
        return true
    }

    internal fun journalChange() {
        // Each journal change bumps the version, so observers of _versionJournal are notified.
        _versionJournal.value = _versionJournal.value + 1
    }
}
