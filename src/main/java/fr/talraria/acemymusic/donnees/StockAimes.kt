/*
 * Keeps the liked titles in memory and on disk. The file is read once at construction, parsed by
 * TitresAimes and exposed as a StateFlow. Every change goes through modifier, which updates the
 * collection and the flow under a lock. It then queues a full rewrite of the file on a coroutine
 * that runs writes one at a time.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.coeur.TitresAimes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Stockage fichier des titres aimés — la couche interne autour de [TitresAimes].
 *
 * Format JSON dans `filesDir/titres-aimes.json`. Écritures via un fichier temporaire renommé, hors
 * thread principal.
 */
class StockAimes(
    context: Context,
) {
    private val fichier = File(context.filesDir, "titres-aimes.json")
    private val ecriture =
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO.limitedParallelism(1), // sérialise les écritures
        )
    /**
     * Read synchronously on the constructing thread. It is null when the file does not exist yet.
     */
    private val texte: String? = if (fichier.isFile) fichier.readText() else null

    /** Corrections de topic relevées dans le texte d'origine. */
    val corrigesTopic: List<Pair<TitreAime, TitreAime>> = TitresAimes.topicsDans(texte)
    private val aimes = TitresAimes.charger(texte)
    private val _liste = MutableStateFlow(aimes.tous())
    val liste: StateFlow<List<TitreAime>> = _liste.asStateFlow()

    /**
     * This block must stay after aimes and _liste, because modifier reads both. The empty block
     * only rewrites the file with the corrected content.
     */
    init {
        // On persiste tout de suite la version nettoyée.
        if (corrigesTopic.isNotEmpty()) modifier { }
    }

    fun basculer(t: TitreAime): Boolean = modifier { it.basculer(t) }

    fun retirer(cle: String): Unit = modifier { it.retirer(cle) }

    fun ajouterImportes(
        titres: List<Pair<String, String>>,
        provenance: String,
        libelle: String,
    ): TitresAimes.ResultatImport =
        modifier {
            // The import time is passed in whole seconds.
            it.ajouterImportes(titres, provenance, libelle, System.currentTimeMillis() / 1000)
        }

    fun lier(
        cle: String,
        videoId: String?,
    ): Boolean = modifier { it.lier(cle, videoId) }

    fun lierAuto(
        cle: String,
        videoId: String,
    ): Boolean = modifier { it.lierAuto(cle, videoId) }

    fun proposerPiste(
        cle: String,
        videoId: String?,
    ): Boolean = modifier { it.proposerPiste(cle, videoId) }

    private fun <T> modifier(bloc: (TitresAimes) -> T): T {
        // The text is serialized inside the lock, so each write carries exactly the state its own
        // change produced.
        val (resultat, texteNouveau) =
            synchronized(this) {
                val r = bloc(aimes)
                _liste.value = aimes.tous()
                r to aimes.serialiser()
            }
        ecriture.launch {
            // The full text goes into a sibling temporary file first and only then takes the real
            // file's name.
            val tmp = File(fichier.parentFile, "titres-aimes.json.tmp")
            tmp.writeText(texteNouveau)
            tmp.renameTo(fichier)
        }
        return resultat
    }
}
