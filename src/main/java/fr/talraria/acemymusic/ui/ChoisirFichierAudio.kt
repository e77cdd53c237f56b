package fr.talraria.acemymusic.ui

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Ouvre le sélecteur de documents système sur les fichiers audio, en demandant un accès
 * persistant en lecture au fichier choisi.
 */
class ChoisirFichierAudio : ActivityResultContracts.OpenDocument() {

    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
        )

    companion object {
        /** Types proposés au sélecteur. */
        val TYPES = arrayOf("audio/*")
    }
}
