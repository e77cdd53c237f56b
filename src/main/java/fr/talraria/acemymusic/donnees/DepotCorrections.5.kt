package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.ErreurTags
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DepotCorrections(
    private val contexte: Context,
    private val dossier: File,
    private val dossierSecours: File,
    private val dossierPrepares: File,
    private val flux: FluxFichiers,
) {
    companion object

    // ---------------- Préparation d'une modification ----------------

    /**
     * Prépare une modification par contenu complet : le fichier est copié
     * dans le dossier de secours, le contenu final est calculé en mémoire,
     * contrôlé, écrit dans le dossier des préparés puis relu pour vérifier
     * son empreinte. En cas d'échec, la copie de secours et le fichier
     * préparé sont supprimés, et l'erreur est journalisée.
     */
    suspend fun preparerOctets(
        f: FichierIndexe,
        nature: String,
        changements: List<String>,
        sources: String,
        calculer: (ByteArray) -> ByteArray,
        controle: (ByteArray, ByteArray) -> Unit,
    ): Result<EcriturePreparee> = withContext(Dispatchers.IO) {
        try {
            if (suivi(f) && !dossierEcrivable(f))
                throw ErreurTags("Fichier d'un dossier suivi : l'appli n'y a qu'un accès en lecture. Lecture seule. Dans « Aider à trouver mes fichiers », choisissez « Autoriser la modification de ce dossier » ; sinon corrigez-le sur le poste, ou mettez-le dans la bibliothèque musicale d'Android.")
            if (!suivi(f) && !EcritureAndroid.possible(contexte))
                throw ErreurTags("Android 9 ou plus ancien : l'appli n'a pas la permission d'écrire dans le stockage. Lecture seule.")
            // Le calcul garde tout le contenu en mémoire : on borne la taille
            // à la mémoire réellement allouable.
            val enMemoireMax = EcritureLocale.enMemoireMax(Runtime.getRuntime().maxMemory())
            val copieur = if (f.taille <= enMemoireMax) {
                flux.verifierEspace(dossier, f.taille, 2)
                dossierSecours.mkdirs()
                dossierPrepares.mkdirs()
                rangerPrepares()
                // The backup and the prepared file share one key, which pairs them by name.
                val cle = base(f)
                File(dossierSecours, "$cle.bin") to
                        File(dossierPrepares, "$cle.bin")
            } else {
                // Shifting right by 20 converts bytes to MiB; for example, a 67,108,864-byte limit
                // is reported as 64 Mo.
                val mo = enMemoireMax shr 20
                throw ErreurTags("fichier de plus de $mo Mo : à réparer sur le poste")
            }
            val (src, prepare) = copieur
            val preparee = try {
                val verrou = flux.copierVers(uri(f), src)
                val avant = src.readBytes()
                val apres = calculer(avant)
                // The check runs before any write to the prepared folder, so a rejected result
                // leaves nothing there.
                controle(avant, apres)
                prepare.writeBytes(apres)
                // Le contenu final est relu depuis le disque pour vérifier son empreinte.
                if (flux.empreinte(prepare) != EcritureLocale.empreinte(apres))
                    throw ErreurTags("contenu préparé illisible : rien n'est écrit")
                val ext = extension(f).lowercase(Locale.ROOT)
                val empreinte = EcritureLocale.empreinte(apres)
                // Factories are passed so that each read opens a fresh stream over the bytes.
                val cles = clesAudio(f.nom, { ByteArrayInputStream(avant) }, { ByteArrayInputStream(apres) })
                EcriturePreparee(
                    f, ext, prepare, empreinte,
                    verrou, src, nature, changements, sources, cles,
                )
            } catch (e: Throwable) {
                src.delete()
                prepare.delete()
                throw e
            }
            Result.success(preparee)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            journaliser("préparation ($nature)", f, e)
            // Any other error is wrapped, so a failed Result always carries an ErreurTags.
            Result.failure(e as? ErreurTags ?: ErreurTags(EcritureLocale.messageErreur(e)))
        }
    }
}
