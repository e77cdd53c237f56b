package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri

import androidx.work.ExistingWorkPolicy

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.EmpreinteFichier
import fr.talraria.acemymusic.coeur.IssueCleAcoustid
import fr.talraria.acemymusic.coeur.ResultatAcoustid

import kotlinx.coroutines.flow.StateFlow

/** Dépôt des empreintes AcoustID et de la clé d'application. */
interface DepotEmpreintesAcoustid {

    /** Identifie un son à partir de son empreinte AcoustID. */
    suspend fun identifier(uri: Uri): ResultatAcoustid

    /** Calcule (ou retrouve) l'empreinte AcoustID d'un son. */
    suspend fun empreinte(uri: Uri, calculer: Boolean = true): EmpreinteFichier?

    /** Interroge AcoustID pour une empreinte et sa durée. */
    suspend fun chercher(dureeS: Int, empreinte: String, forcer: Boolean = false): ResultatAcoustid

    /** Vrai si une clé applicative a été renseignée. */
    fun cleDisponible(): Boolean

    /** La clé AcoustID renseignée. */
    fun cleLocale(): String?

    /** Enregistre la clé d'application AcoustID saisie par l'écouteur. */
    fun enregistrerCle(cle: String?)

    /** Remplace une clé par une autre dans les empreintes enregistrées et renvoie le
     *  nombre d'entrées concernées (0 par défaut). */
    fun remplacerCle(avant: String, apres: String): Int = 0

    /** Retrouve une empreinte déjà calculée pour une clé de lecture locale. */
    fun parCle(cle: String?): EmpreinteFichier?

    /** Retrouve une empreinte pour un hachage de contenu déjà calculé. */
    fun parSha256(sha256: String): EmpreinteFichier?

    /** Retrouve une empreinte sans avoir à lire de nouveau le fichier audio. */
    fun parSignature(uri: String, taille: Long, modifie: Long): EmpreinteFichier?

    /** Toutes les empreintes persistées par clé audio. */
    fun toutes(): Map<String, EmpreinteFichier>

    /** L'état du travail d'empreinte en fond. */
    val etat: StateFlow<EtatEmpreintes>

    /** Verdict AcoustID sur la clé lors du dernier appel. */
    val derniereCle: StateFlow<IssueCleAcoustid?>

    /** Met des fichiers en file d'empreinte. */
    fun planifier(uris: Collection<Uri>)

    /** Annule le travail d'empreinte en cours. */
    fun annuler()

    companion object {
        // Volatile so a thread reading outside the lock in de sees a fully built instance.
        @Volatile private var instance: DepotEmpreintesAcoustid? = null

        /** Met en file les fichiers de la bibliothèque sans empreinte, les plus récemment vus
         *  d'abord ; sinon relance la file existante si rien n'est en cours. */
        fun planifierBibliotheque(context: Context) {
            // Any failure, including the cast below, is swallowed: the call never throws and then
            // schedules nothing.
            runCatching {
                val radios = getRadios(context)
                val acoustid = de(context)
                // Only a DepotEmpreintesFichier instance can be scheduled here; any other
                // implementation ends the call with nothing queued.
                val dépôt = acoustid as DepotEmpreintesFichier
                val exclus = radios.typesFichiers.longs()
                val enFile = dépôt.enFile()
                // Keeps only entries with an audio key, a positive duration and a non-excluded id,
                // that are neither unreadable nor already queued.
                val à_empreinter = radios.locaux.fiches.value.values
                    .asSequence()
                    .filter { it.cleAudio != null && it.id !in exclus && it.dureeMs > 0L }
                    .filter { it.uri !in dépôt.illisibles && it.uri !in enFile }
                    .filter {
                        // The signature lookup catches files already fingerprinted under another
                        // key, without rereading the audio.
                        dépôt.parCle(it.cleAudio) == null &&
                            dépôt.parSignature(it.uri, it.taille, it.modifie) == null
                    }
                    .sortedByDescending { it.vu }
                    .map { Uri.parse(it.uri) }
                    .toList()
                if (à_empreinter.isNotEmpty()) {
                    dépôt.planifier(à_empreinter)
                } else if (enFile.isNotEmpty() && !dépôt.etat.value.enCours) {
                    // KEEP leaves any unique work already enqueued untouched; this only restarts
                    // an idle, non-empty queue.
                    DepotEmpreintesFichier.lancer(context.applicationContext, ExistingWorkPolicy.KEEP)
                }
            }
        }

        /** Relance le travail d'empreinte des fichiers, s'il reste à faire. */
        fun relancer(context: Context) {
            if (de(context).etat.value.enAttente > 0) {
                // REPLACE cancels the current work and starts over, only while files are still
                // waiting.
                DepotEmpreintesFichier.lancer(context.applicationContext, ExistingWorkPolicy.REPLACE)
            }
        }

        /** Instance unique du dépôt, créée au premier appel. */
        fun de(context: Context): DepotEmpreintesAcoustid = instance ?: synchronized(this) {
            // Checked again under the lock so two threads never build two instances; the
            // application context avoids holding an Activity.
            instance ?: DepotEmpreintesFichier(context.applicationContext).also { instance = it }
        }
    }
}
