/*
 * Keeps the imported lists in one file and exposes them as a StateFlow. The flow starts from the
 * decoded file contents. Each enregistrer or supprimer computes the new list with ListesImportees
 * from the current flow value, writes it through ecrire, then publishes it. Both public methods
 * are synchronized, so each call reads, writes and publishes as one step.
 */
package fr.talraria.acemymusic.donnees.importation

import fr.talraria.acemymusic.coeur.importation.ListeEnregistree
import fr.talraria.acemymusic.coeur.importation.ListesImportees
import fr.talraria.acemymusic.coeur.importation.TitreImporte
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Stock des listes importées adossé au disque, émettant la liste à chaque écriture. */
class StockListesImportees(private val fichier: File) {

    /**
     * A missing or unreadable file hands null to ListesImportees.decoder, which builds the
     * starting list.
     */
    private val _listes = MutableStateFlow(
        ListesImportees.decoder(runCatching { fichier.readText() }.getOrNull())
    )
    val listes: StateFlow<List<ListeEnregistree>> = _listes.asStateFlow()

    /** Enregistre une liste, l'écrit sur le disque et renvoie la chaîne rendue par [ListesImportees.enregistrer]. */
    @Synchronized
    fun enregistrer(service: String, nom: String, titres: List<TitreImporte>): String {
        // The timestamp given to ListesImportees.enregistrer is in whole seconds since the epoch.
        val (nouvelles, nomFinal) = ListesImportees.enregistrer(
            _listes.value, service, nom, titres, System.currentTimeMillis() / 1000
        )
        ecrire(nouvelles)
        return nomFinal
    }

    @Synchronized
    fun supprimer(id: String) {
        ecrire(ListesImportees.supprimer(_listes.value, id))
    }

    /** Écriture par fichier temporaire puis remplacement, puis mise à jour du flux. */
    private fun ecrire(nouvelles: List<ListeEnregistree>) {
        val tmp = File(fichier.parentFile, fichier.name + ".tmp")
        tmp.writeText(ListesImportees.encoder(nouvelles))
        // Si le renommage échoue, on supprime la destination puis on réessaie
        if (!tmp.renameTo(fichier)) {
            fichier.delete()
            tmp.renameTo(fichier)
        }
        // Published only after the file is written, so if writeText throws, the flow keeps the
        // previous list.
        _listes.value = nouvelles
    }
}
