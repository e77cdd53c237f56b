package fr.talraria.acemymusic.donnees

import android.content.Context
import android.os.Build
import fr.talraria.acemymusic.BuildConfig
import fr.talraria.acemymusic.coeur.Plantages
import java.io.File

/**
 * Journal local des plantages : un fichier par rapport, dans `plantages/`, les plus récents
 * d'abord. Rien ne quitte le téléphone. Les sorties de processus relevées par [SortiesProcessus]
 * y sont notées aussi.
 */
object JournalPlantages {
    private const val DOSSIER = "plantages"

    /** Nombre de rapports gardés ; les plus anciens sont effacés. */
    private const val GARDES = 5

    private fun dossier(c: Context) = File(c.applicationContext.filesDir, DOSSIER)

    /**
     * Note toute exception non attrapée avant de laisser la main au gestionnaire déjà en place
     * (celui du système, qui ferme l'appli).
     */
    fun installer(c: Context) {
        val contexte = c.applicationContext
        val precedent = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { fil, t ->
            // The report is written synchronously, before the process dies.
            runCatching {
                noter(
                    contexte,
                    Plantages.formater(
                        System.currentTimeMillis(),
                        BuildConfig.VERSION_NAME,
                        appareil(),
                        "plantage (exception Java non attrapée, fil « ${fil.name} »)",
                        Plantages.pile(t),
                    ),
                )
            }
            precedent?.uncaughtException(fil, t)
        }
    }

    /** Note le rapport d'une sortie de processus. */
    fun noterSortie(c: Context, rapport: String) = noter(c, rapport)

    /** Tous les rapports gardés, le plus récent d'abord. */
    fun toutes(c: Context): List<String> = synchronized(this) {
        (dossier(c).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".txt") }
            .sortedByDescending { it.name }
            .mapNotNull { runCatching { it.readText() }.getOrNull() }
    }

    /** Efface tout le journal. */
    fun effacer(c: Context) {
        synchronized(this) { dossier(c).listFiles()?.forEach { it.delete() } }
    }

    /** Modèle d'appareil et version d'Android, pour l'en-tête des rapports. */
    fun appareil(): String =
        "${Build.MANUFACTURER.orEmpty()} ${Build.MODEL.orEmpty()}".trim() +
            ", Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    private fun noter(c: Context, rapport: String) = synchronized(this) {
        val d = dossier(c)
        d.mkdirs()
        // Zero-padded time, so that the name order is the date order.
        File(d, "%013d.txt".format(System.currentTimeMillis())).writeText(rapport)
        (d.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".txt") }
            .sortedByDescending { it.name }
            .drop(GARDES)
            .forEach { it.delete() }
    }
}
