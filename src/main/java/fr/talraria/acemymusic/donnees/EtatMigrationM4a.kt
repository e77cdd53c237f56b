package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.MigrationClesM4a
import java.io.File

/**
 * Etat de la migration des cles des m4a (etat pur dans MigrationClesM4a),
 * persiste dans un fichier JSON.
 */
class EtatMigrationM4a(contexte: Context) {

    private val fichier = File(contexte.filesDir, "cles-m4a-a-migrer.json")

    /** Etat persiste ; un fichier absent ou illisible est decode depuis null. */
    fun lire(): MigrationClesM4a.Etat = MigrationClesM4a.decoder(runCatching { fichier.readText() }.getOrNull())

    /** Ecriture via un fichier temporaire renomme ensuite. */
    @Synchronized
    fun ecrire(e: MigrationClesM4a.Etat) {
        // The temp file sits in the same directory, so the rename stays on one filesystem.
        val temp = File(fichier.parentFile, "${fichier.name}.tmp")
        temp.writeText(MigrationClesM4a.encoder(e))
        // If renaming over an existing file fails, the old file is deleted and the rename retried;
        // a crash in between leaves no file, which lire() decodes from null.
        if (!temp.renameTo(fichier)) {
            fichier.delete()
            temp.renameTo(fichier)
        }
    }
}
