package fr.talraria.acemymusic.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Ouvre le sélecteur de dossier système en demandant un accès persistant en lecture
 * et en écriture au dossier choisi et à son contenu.
 */
class ChoixDossierEcriture : ActivityResultContracts.OpenDocumentTree() {

    /**
     * The returned tree grants read and write access. The grant can be persisted across restarts,
     * and the prefix flag extends it to every document beneath the tree.
     */
    override fun createIntent(context: Context, input: Uri?): Intent {
        return super.createIntent(context, input).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        )
    }
}
