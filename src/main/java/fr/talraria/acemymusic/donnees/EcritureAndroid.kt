package fr.talraria.acemymusic.donnees

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Obtention des droits d'ecriture sur des fichiers selon la version d'Android :
 *
 *  - Android 11 et + : une seule demande pour tous les fichiers, via
 *    createWriteRequest.
 *  - Android 10 : accord PAR FICHIER via RecoverableSecurityException.
 *  - Android 9 et < : permission d'ecriture globale.
 */
object EcritureAndroid {

    /** Resultat d'une demande d'accords. */
    sealed class Accords {
        /** Rien a demander. */
        data object Rien : Accords()
        /** Intents d'accord a presenter. */
        data class Demandes(val demandes: List<PendingIntent>) : Accords()
        /** Aucun chemin disponible. */
        data object Impossible : Accords()
    }

    /** Peut-on ecrire directement (MediaStore ou permission d'ecriture) ? */
    fun possible(c: Context): Boolean =
        Build.VERSION.SDK_INT >= 29 ||
            c.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** Renvoie les accords a demander pour pouvoir ecrire ces fichiers. Tout ou
     *  rien a partir de l'API 30. */
    fun accords(c: Context, uris: List<Uri>): Accords {
        // An empty list asks for nothing on any version, so no empty dialog is shown.
        if (uris.isEmpty()) return Accords.Rien
        return when {
            // A single PendingIntent covers every URI; if creating it throws, the result is
            // Impossible.
            Build.VERSION.SDK_INT >= 30 ->
                // Tout ou rien : un dialogue couvrant toutes les URI.
                runCatching { MediaStore.createWriteRequest(c.contentResolver, uris) }
                    .getOrNull()
                    ?.let { Accords.Demandes(listOf(it)) }
                    ?: Accords.Impossible
            // Each URI is probed by actually opening it, so a long list means as many open
            // attempts.
            Build.VERSION.SDK_INT == 29 -> {
                // Par fichier : chaque fichier non encore accorde renvoie son intent.
                val intents = uris.mapNotNull { accordAndroid10(c, it) }
                // Every file already writable gives Rien.
                if (intents.isEmpty()) Accords.Rien else Accords.Demandes(intents)
            }
            else -> if (possible(c)) Accords.Rien else Accords.Impossible
        }
    }

    /** Android 10 : sonde l'ecriture sur un fichier. null = deja ecrivable ou
     *  echec sans accord possible ; sinon l'intent d'accord. */
    private fun accordAndroid10(c: Context, uri: Uri): PendingIntent? =
        try {
            // Opening in "rw" mode is the probe; a null descriptor also counts as writable.
            c.contentResolver.openFileDescriptor(uri, "rw")?.close()
            null
        } catch (e: SecurityException) {
            // Only a RecoverableSecurityException carries an intent the user can accept; any other
            // refusal yields null.
            if (Build.VERSION.SDK_INT >= 29 && e is RecoverableSecurityException) e.userAction.actionIntent
            else null
        } catch (e: Exception) {
            // Une autre erreur n'est pas un refus : rien a demander.
            null
        }
}
