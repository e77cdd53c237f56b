/*
 * Keeps a per-station fairness cycle as a sorted list of ids in an app-private file, and builds an
 * Equite from the eligible track pool, that cycle and the rotation history. Read failures yield an
 * empty cycle and write failures are swallowed.
 */
package fr.talraria.acemymusic.lecture

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.Equite
import fr.talraria.acemymusic.coeur.FileRotation
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.SelectionSources
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import java.io.File

/** Cycle équitable dédié d'une radio Ma Radio, stocké dans son propre fichier
 *  `ma_radio_cycle-<cle>.txt`. */
object CycleMaRadio {
    /**
     * Characters outside letters, digits, underscore and hyphen become underscores, so key "a b/c"
     * maps to "ma_radio_cycle-a_b_c.txt".
     */
    private fun fichier(c: Context, cle: String) =
        File(c.filesDir, "ma_radio_cycle-${cle.replace(Regex("[^A-Za-z0-9_-]"), "_")}.txt")

    fun lire(c: Context, cle: String): List<String> = runCatching {
        fichier(c, cle).readLines().filter { it.isNotBlank() }
    }.getOrDefault(emptyList())

    fun sauver(c: Context, cle: String, cycle: Collection<String>) {
        runCatching {
            val f = fichier(c, cle)
            // The cycle is written to a sibling .tmp file first, then renamed onto the target.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(cycle.sorted().joinToString("\n"))
            tmp.renameTo(f)
        }
    }

    /** Pool éligible filtré des exclus et des clés de l'humeur courante, croisé avec le cycle
     *  enregistré et l'historique de rotation. */
    suspend fun equite(app: RadiosApp, cfg: ConfigMaRadio, sel: SelectionSources): Equite {
        val senti = app.humeurs.cles(app.humeurs.courante()?.id)
        val exclus = ExclusionsMaRadio.ids(app)
        val prefer = sel.retenus.map { it.first.id }.toSet()
        // Unselected sources join only when cfg.completer is set; distinctBy keeps the first
        // occurrence, so retained entries win duplicates.
        val pool = (sel.retenus.map { it.first } + if (cfg.completer) sel.reste else emptyList())
            .distinctBy { it.id }
            .filter { it.id !in exclus && Normalisation.cleAime(it.artiste, it.titre) !in senti }
            .map { FileRotation.piste(it, it.id in prefer) }
        val cycle = lire(app, cfg.stationId)
        val h = HistoriqueMaRadio.de(app)
        return Equite.de(pool, cycle, h.pourRotation())
    }
}
