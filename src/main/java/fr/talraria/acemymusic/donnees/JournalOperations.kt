/*
 * Keeps the journal of operations as an in-memory list, loaded once at construction from one JSON
 * file in app storage. When that file is absent, the list is built by merging three older journals
 * instead. Each change (add, remove, confirm) replaces the list under a single lock and rewrites
 * the file through a temporary file. It then raises a version counter that observers can collect.
 * Backup files of write operations leaving the journal are deleted outside the lock. Queries read
 * a snapshot under the lock and hand it to ReglesOperations.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.Deplacement
import fr.talraria.acemymusic.coeur.EcritureFaite
import fr.talraria.acemymusic.coeur.Renommage
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.coeur.menage.ReglesOperations
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Journal unique des opérations (renommages, déplacements, écritures de tags) :
 * un seul fichier.
 */
class JournalOperations(private val contexte: Context) {

    private val fichier = File(contexte.filesDir, "operations-journal.json")
    private val dossierSecours = File(contexte.filesDir, "corrections/secours")

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val ser = ListSerializer(Operation.serializer())

    private val verrou = Any()
    /**
     * The load runs during construction, so the file, JSON and serializer fields above must be
     * initialised before this line.
     */
    private var operations: List<Operation> = charger()

    // Compteur d'évolutions pour les observateurs.
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private fun charger(): List<Operation> {
        if (fichier.isFile) {
            // An unreadable or malformed journal gives an empty list, and the older journals are
            // not consulted in that case.
            return runCatching { json.decodeFromString(ser, fichier.readText()) }
                .getOrElse { emptyList() }
        }

        fun <T> lire(f: File, serializer: KSerializer<T>): List<T> =
            runCatching { json.decodeFromString(ListSerializer(serializer), f.readText()) }
                .getOrElse { emptyList() }

        // Reprise des trois anciens journaux : ils sont fusionnés, puis mis de
        // côté (renommés en .repris).
        val reglable = listOf(
            File(contexte.filesDir, "rangement-journal.json"),
            File(contexte.filesDir, "corrections/rangement-journal.json"),
            File(contexte.filesDir, "corrections/journal.json"),
        )
        val reprises = ReglesOperations.reprendre(
            lire(reglable[0], Renommage.serializer()),
            lire(reglable[1], Deplacement.serializer()),
            lire(reglable[2], EcritureFaite.serializer()),
        )
        ecrireFichier(reprises)
        // The old journals are renamed only if the new file now exists, so a failed write leaves
        // them in place to be merged again on the next launch.
        if (fichier.isFile) {
            reglable.filter { it.isFile }.forEach { it.renameTo(File(it.parentFile, "${it.name}.repris")) }
        }
        return reprises
    }

    private fun ecrireFichier(l: List<Operation>) {
        val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
        runCatching {
            tmp.writeText(json.encodeToString(ser, l))
            // If the rename fails, the existing journal is deleted and the rename retried; any
            // exception is swallowed, leaving only the in-memory list updated.
            if (!tmp.renameTo(fichier)) {
                fichier.delete()
                tmp.renameTo(fichier)
            }
        }
    }

    fun toutes(): List<Operation> = synchronized(verrou) { operations }

    fun ajouter(l: List<Operation>) {
        if (l.isEmpty()) return
        val nettoyees = synchronized(verrou) {
            val (nouvelle, retirees) = ReglesOperations.ajouter(operations, l)
            operations = nouvelle
            ecrireFichier(nouvelle)
            retirees
        }
        // ReglesOperations.ajouter reports which entries the new list dropped, and their backup
        // files are removed here, outside the lock.
        nettoyees.filter { it.ecriture && it.secours.isNotEmpty() }
            .forEach { File(dossierSecours, it.secours).delete() }
        _version.value++
    }

    fun retirer(l: Collection<Operation>) {
        if (l.isEmpty()) return
        synchronized(verrou) {
            operations = ReglesOperations.retirer(operations, l)
            ecrireFichier(operations)
        }
        l.filter { it.ecriture && it.secours.isNotEmpty() }
            .forEach { File(dossierSecours, it.secours).delete() }
        _version.value++
    }

    /**
     * Confirme l'opération [o] dans le journal (sous verrou) et persiste le journal.
     */
    fun confirmer(o: Operation) {
        synchronized(verrou) {
            // Every entry equal to o is marked done; if none matches, the list is unchanged but
            // still rewritten.
            operations = operations.map { if (it == o) it.copy(fait = true) else it }
            ecrireFichier(operations)
        }
        _version.value++
    }

    fun derniereSerie(): List<Operation> = ReglesOperations.derniereSerie(toutes())
    fun derniereSerie(nature: String): List<Operation> = ReglesOperations.derniereSerie(toutes(), nature)

    fun derniereEcriture(id: Long): Operation? = ReglesOperations.derniereEcriture(toutes(), id)

    /** Écritures de tags du journal. */
    fun ecritures(): List<EcritureFaite> =
        toutes().filter { it.ecriture }.map { it.versEcriture() }

    /**
     * The cutoff is in seconds: now minus 604800, which is seven days of 86400 seconds.
     */
    fun corrigesCetteSemaine(): Int =
        ReglesOperations.corrigesDepuis(toutes(), System.currentTimeMillis() / 1000 - 7 * 24 * 3600)

    /** Prochain numéro de série, strictement supérieur à toutes les séries existantes. */
    fun nouvelleSerie(): Long = synchronized(verrou) {
        // Serial numbers follow the clock in milliseconds, unless an existing serial is ahead of
        // it. For example, with a largest serial of 5000 and a clock at 4000, this returns 5001.
        maxOf(System.currentTimeMillis(), (operations.maxOfOrNull { it.serie } ?: 0L) + 1)
    }
}
