package fr.talraria.acemymusic.donnees

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.SuppressionFichiers
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.lecture.EtatLecture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suppression de fichiers musicaux : par la médiathèque (MediaStore) ou directement via SAF. */
class DepotSuppression(private val contexte: Context) {

    private val app: RadiosApp get() = contexte.getRadios()

    /** Suppression préparée : fiches à retirer, leurs adresses MediaStore et possibilité de corbeille. */
    data class Preparation(val fiches: List<FichierIndexe>, val media: Map<Long, Uri?>, val corbeille: Boolean) {
        val cibles: List<SuppressionFichiers.Cible>
            get() = fiches.map { SuppressionFichiers.Cible(it.id, it.nom, it.dossier, it.taille) }
    }

    data class Retrait(
        val fiches: List<FichierIndexe>,
        val associations: List<AssociationLocale>,
        val operations: List<Operation>,
        val corbeille: Boolean,
    ) {
        val ids: List<Long> get() = fiches.map { it.id }
    }

    /**
     * Accord asks for user consent before deleting; Faite gives the deleted ids and the count of
     * failures.
     */
    sealed class Directe {
        data class Accord(val demande: PendingIntent) : Directe()
        data class Faite(val ids: List<Long>, val refuses: Int) : Directe()
    }

    /**
     * Adresse MediaStore du fichier, ou `null` si elle ne peut être obtenue pour un fichier
     * d'un dossier suivi (avant Android 10 ou en cas d'échec).
     */
    private fun adresseMedia(f: FichierIndexe): Uri? {
        // Outside followed folders the id is used directly as a MediaStore audio id; a followed
        // folder's file needs its SAF uri resolved, which getMediaUri allows only from Android 10.
        if (!DossiersSuivis.estSuivi(f.id)) return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, f.id)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching { MediaStore.getMediaUri(contexte, Uri.parse(f.uri)) }.getOrNull()
    }

    /** Filtre les fiches encore indexées et en prépare la suppression. */
    fun preparer(ids: Collection<Long>): Preparation? {
        // Duplicate ids are dropped, as are ids no longer indexed; returns null when nothing is
        // left.
        val fiches = ids.distinct().mapNotNull { app.locaux.fiche(it) }
        if (fiches.isEmpty()) return null
        val media = fiches.associate { it.id to adresseMedia(it) }
        // A single file without a MediaStore address turns off the trash for the whole batch,
        // since createTrashRequest takes only media uris.
        val corbeille = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && media.values.all { it != null }
        return Preparation(fiches, media, corbeille)
    }

    /** Demande système de mise (ou de retrait) en corbeille MediaStore ; `null` avant Android 11 ou sans adresse. */
    fun demandeCorbeille(adresses: Collection<Uri>, mettre: Boolean): PendingIntent? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || adresses.isEmpty()) null
        else MediaStore.createTrashRequest(contexte.contentResolver, adresses, mettre)

    /** Demande système de suppression des médias ; `null` avant Android 11 ou sans adresse. */
    fun demandeSuppression(adresses: Collection<Uri>): PendingIntent? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || adresses.isEmpty()) null
        else MediaStore.createDeleteRequest(contexte.contentResolver, adresses)

    /**
     * Supprime directement chaque fichier (MediaStore ou SAF) ; une RecoverableSecurityException
     * interrompt la boucle et renvoie la demande d'accord de l'utilisateur.
     */
    suspend fun supprimerDirectement(fiches: List<FichierIndexe>, media: Map<Long, Uri?>): Directe = withContext(Dispatchers.IO) {
        val supprimes = mutableListOf<Long>()
        var refuses = 0
        for (f in fiches) {
            val ok = try {
                val adresseMedia = media[f.id]
                // No media address means the file is deleted through its SAF document uri; delete
                // reports success only when at least one row was removed.
                if (adresseMedia == null) DocumentsContract.deleteDocument(contexte.contentResolver, Uri.parse(f.uri))
                else contexte.contentResolver.delete(adresseMedia, null, null) > 0
            } catch (e: SecurityException) {
                // Returns at once with the consent request; files deleted earlier in the loop are
                // first removed from the index and signalled, as they are not part of this result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException) {
                    if (supprimes.isNotEmpty()) apres(fiches.filter { it.id in supprimes }, media, false)
                    return@withContext Directe.Accord(e.userAction.actionIntent)
                }
                false
            } catch (e: Exception) { false }
            if (ok) supprimes += f.id else refuses++
        }
        Directe.Faite(supprimes, refuses)
    }

    /** Après suppression : journalise la corbeille, retire les associations et l'indexation, puis signale les fichiers supprimés. */
    suspend fun apres(fiches: List<FichierIndexe>, media: Map<Long, Uri?>, corbeille: Boolean): Retrait = withContext(Dispatchers.IO) {
        val ops = if (!corbeille) emptyList() else {
            val serie = app.journal.nouvelleSerie()
            // Timestamp in seconds.
            val maintenant = System.currentTimeMillis() / 1000
            fiches.map { f ->
                val adresse = media[f.id] ?: Uri.parse(f.uri)
                Operation(
                    serie, maintenant, "corbeille", f.id, f.nom, f.dossier,
                    uri = adresse.toString(),
                )
            }
        }
        app.journal.ajouter(ops)
        // Each file's indexed uri, music uri and media uri are gathered, so associations recorded
        // under any of these forms are removed.
        val uris = fiches.flatMapTo(HashSet()) { f -> listOfNotNull(f.uri, app.musique.uri(f.id).toString(), media[f.id]?.toString()) }
        val signets = app.locaux.retirerAssociations(uris)
        val ids = fiches.map { it.id }
        // Index changes run on the main thread, here and in annuler.
        withContext(Dispatchers.Main) {
            app.locaux.oublier(ids)
        }
        EtatLecture.fichiersSupprimes.tryEmit(ids.toSet())
        Retrait(fiches, signets, ops, corbeille)
    }

    /** Annule un retrait : efface ses opérations du journal, rétablit les associations et remet les fiches. */
    suspend fun annuler(r: Retrait): Unit = withContext(Dispatchers.IO) {
        app.journal.retirer(r.operations)
        app.locaux.retablirAssociations(r.associations)
        withContext(Dispatchers.Main) { app.locaux.remettre(r.fiches) }
    }
}
