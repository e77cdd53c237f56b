package fr.talraria.acemymusic.protocole

import android.content.Context

import androidx.core.content.edit

import fr.talraria.acemymusic.coeur.migration.BaseCible
import fr.talraria.acemymusic.coeur.migration.ImportBibliotheque
import fr.talraria.acemymusic.coeur.migration.ImportTables
import fr.talraria.acemymusic.coeur.migration.JournalImport
import fr.talraria.acemymusic.coeur.migration.SourceExport
import fr.talraria.acemymusic.radios
import fr.talraria.contrat.mymusic1.ContratInvalide
import fr.talraria.contrat.mymusic1.NatureRessource

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Migration de la bibliothèque webradio vers cette application : les
 * tables de l'export arrivent dans la base cible, les clés dans leur
 * préférence dédiée.
 */
class MigrationBibliotheque(
    private val contexte: Context,
    private val cible: () -> BaseCible,
    private val source: SourceExport = SourceExportAndroid(contexte),
) {

    /**
     * This lives under the app's private files directory. It holds both the copy and journal.txt.
     */
    private val dossier = File(contexte.filesDir, "migration-webradio")

    /**
     * Importe l'export sous la garde du journal d'import, dans le dossier
     * de copie de la migration, puis applique chaque ressource.
     */
    @Throws(ContratInvalide::class, IOException::class, NoSuchAlgorithmException::class)
    fun lancer(): Boolean {
        val copie = File(dossier, "copie")
        val import = ImportBibliotheque(
            source,
            copie,
            JournalImport(File(dossier, "journal.txt")),
        )
        // The result is whatever importer returns. appliquer runs inside the journal's guard.
        return import.importer { entree -> appliquer(entree) }
    }

    /** Applique chaque ressource : table dans la base, clés dans leur préférence. */
    private fun appliquer(copie: ImportBibliotheque) {
        // cible() is called on each application, so the base comes fresh from the factory.
        val importeur = ImportTables(cible())
        // Resources come from the source manifest and are resolved to their copied file.
        for (entree in source.manifeste().ressources) {
            val fichier = copie.fichier(entree)
            // A resource that is neither a TABLE nor cles.json is ignored.
            when {
                entree.nature == NatureRessource.TABLE ->
                    fichier.inputStream().use { importeur.importer(entree.nom, it) }

                // The TABLE test comes first, so a table named cles.json goes to the importer.
                entree.nom == NOM_CLES -> garderCles(fichier.readText())
            }
        }
    }

    /** Range les clés acoustid et discogs de l'export dans leur préférence dédiée, que la carte des clés relit. */
    private fun garderCles(json: String) {
        // Malformed JSON, or a root that is not an object, throws here.
        val objet = Json.parseToJsonElement(json).jsonObject
        contexte.getSharedPreferences(PREFS_CLES, Context.MODE_PRIVATE).edit {
            // A missing key leaves the stored preference unchanged. edit applies the changes
            // asynchronously.
            objet["acoustid"]?.jsonPrimitive?.content?.let { putString("acoustid", it) }
            objet["discogs"]?.jsonPrimitive?.content?.let { putString("discogs", it) }
        }
        contexte.radios.clesLocales.relire()
    }

    private companion object {
        const val PREFS_CLES = "cles-mymusic"
        const val NOM_CLES = "cles.json"
    }
}
