package fr.talraria.acemymusic.donnees

import android.os.Environment
import android.util.Log

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DossiersVides

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Étape B (OS) du nettoyage des dossiers vides (socle pur = coeur/DossiersVides).
 *
 * • [chercher] : scanne les racines → plan (dossiers vides + fichiers
 *   techniques), hors dossiers déjà gardés.
 * • [supprimer] : efface fichiers techniques PUIS dossiers vides.
 *   Mémorise les supprimés pour une éventuelle recréation.
 * • [recreer] : re-crée vides les derniers supprimés (avec leur .nomedia s'ils
 *   en contenaient un).
 *
 * Sécurité : périmètre = racine stockage, on ne touche qu'aux chemins relatifs.
 * Les dossiers protégés sont fournis par [proteges].
 */
object DossiersVidesStockage {

    data class Etat(
        val plan: DossiersVides.Plan? = null,
        val gardes: Set<String> = emptySet(),
        val derniers: List<Pair<String, Boolean>> = emptyList(),
    )

    private val _etat = MutableStateFlow(Etat())
    val etat: StateFlow<Etat> = _etat

    private const val JOURNAL = "DossiersVides"

    private fun racine(): File = Environment.getExternalStorageDirectory()

    /** Dossiers protégés : dossier de l'app et racines musique choisies. */
    fun proteges(app: RadiosApp): List<String> = buildList {
        add("Music/acemymusic")                       // dossier de l'app
        // If reading the music roots throws, only the app folder is protected.
        addAll(runCatching { app.musique.dossiers.arbres.value.map { arbre -> app.musique.dossiers.libelle(arbre) } }
            .getOrDefault(emptyList()))               // racines musique choisies
    }

    /**
     * Null when the path is not a readable directory.
     */
    private fun lister(d: String): List<DossiersVides.Entree>? =
        File(racine(), d).listFiles()?.map { DossiersVides.Entree(it.name, it.isDirectory) }

    /**
     * Supprime le plan (fichiers techniques puis dossiers vides). Retourne les
     * dossiers supprimés, chacun avec l'indication qu'il contenait un .nomedia.
     */
    private fun appliquer(plan: DossiersVides.Plan): List<Pair<String, Boolean>> {
        val r = racine()
        val maj = mutableListOf<Pair<String, Boolean>>()
        // Un dossier n'est supprimé que si aucun de ses descendants n'a été
        // conservé et qu'il s'efface effectivement.
        val restants = mutableListOf<String>()
        for (d in plan.dossiers) {
            // Only a kept folder visited earlier in plan.dossiers is caught here, so descendants
            // must come before their parent for this skip to work.
            val maman = restants.any { it.startsWith("$d/", ignoreCase = true) }
            if (maman) { restants += d; continue }            // un enfant non supprimé est dessous
            // Only files whose direct parent is d; they are deleted first so that d can be empty.
            // Their failures are ignored, and d's delete then fails and keeps it.
            val tech = plan.techniques.filter { it.substringBeforeLast('/') == d }
            tech.forEach { runCatching { File(r, it).delete() } }
            // File.delete() removes a directory only when it is empty, so any leftover content
            // keeps d.
            val supprime = runCatching { File(r, d).delete() }.getOrDefault(false)
            // The flag lets recreer put .nomedia back.
            if (supprime) maj += d to tech.any { it.endsWith("/.nomedia", ignoreCase = true) }
            else restants += d                                 // non vide/échec → conservé
        }
        if (maj.isNotEmpty())
            Log.i(JOURNAL, "dossiers vides supprimés : ${maj.map { it.first }}")
        return maj
    }

    /**
     * Après une action utilisateur, supprime les dossiers vides sous chacun des
     * chemins de départ. Retourne les dossiers supprimés.
     */
    fun apresAction(app: RadiosApp, departs: Collection<String>): List<String> = runCatching {
        // If anything throws, an empty list is returned, even if some folders were already
        // deleted.
        departs.map { DossiersVides.propre(it) }.filter { it.isNotEmpty() }.distinct()
            .flatMap { d -> appliquer(DossiersVides.plan(d, proteges(app), ::lister)).map { it.first } }
    }.getOrDefault(emptyList())

    /** Racines à scanner : dossiers de stockage des fichiers locaux + racines musique + Music. */
    private fun racines(app: RadiosApp): List<String> {
        // Only the first path segment counts, e.g. "Download/a/b" gives "Download".
        val set = app.locaux.fiches.value.values.mapTo(HashSet()) { DossiersVides.propre(it.dossier).substringBefore('/') }
        val arbres = runCatching { app.musique.dossiers.arbres.value.map { app.musique.dossiers.libelle(it) } }
            .getOrDefault(emptyList())
        return (set + arbres + "Music").map { DossiersVides.propre(it) }.filter { it.isNotEmpty() }.distinct()
            .sortedBy { it.length }
    }

    /** Scanne les racines ; mémorise le plan (hors dossiers gardés). */
    suspend fun chercher(app: RadiosApp): DossiersVides.Plan = withContext(Dispatchers.IO) {
        val plan = runCatching { DossiersVides.trouver(racines(app), proteges(app)) { lister(it) } }
            .getOrDefault(DossiersVides.Plan(emptyList(), emptyList()))
        val g = _etat.value.gardes
        // Technical files are dropped only when their direct parent is kept.
        val res = DossiersVides.Plan(plan.dossiers.filter { it !in g },
                                     plan.techniques.filter { it.substringBeforeLast('/') !in g })
        _etat.value = _etat.value.copy(plan = res)
        res
    }

    /** Supprime le plan mémorisé (techniques puis vides). Retourne (n supprimés, n conservés). */
    suspend fun supprimer(app: RadiosApp): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // A null plan triggers a fresh scan. After a run the plan is empty rather than null, so a
        // second call deletes nothing until chercher runs again.
        val plan = _etat.value.plan ?: chercher(app)
        val maj = appliquer(plan)
        val restants = (plan.dossiers.toSet() - maj.map { it.first }.toSet())
        // Folders that could not be deleted become kept, so later scans skip them.
        _etat.value = Etat(DossiersVides.Plan(emptyList(), emptyList()), _etat.value.gardes + restants, maj)
        maj.size to restants.size
    }

    /** Recrée vides les derniers supprimés (.nomedia selon le drapeau mémorisé). */
    suspend fun recreer(): Int = withContext(Dispatchers.IO) {
        val derniers = _etat.value.derniers
        val r = racine()
        var crees = 0
        // Parents AVANT enfants : tri par longueur de chemin croissante.
        for ((chemin, avecNomedia) in derniers.sortedBy { it.first.length }) {
            val f = File(r, chemin)
            // mkdirs() renvoie false si le dossier existe déjà : isDirectory()
            // compte donc aussi comme succès. `.nomedia` n'est reposé que si le
            // dossier existe.
            val existe = runCatching { f.mkdirs() || f.isDirectory }.getOrDefault(false)
            if (existe) {
                crees++
                if (avecNomedia) runCatching { File(f, ".nomedia").createNewFile() }
            }
        }
        // Clearing derniers makes a second call create nothing. The null plan makes the next
        // supprimer rescan.
        _etat.value = _etat.value.copy(plan = null, derniers = emptyList())
        crees
    }
}
