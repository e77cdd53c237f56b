/*
 * Caches tag-search results and proposed suggestions per indexed file in a JSON file, read lazily
 * and then kept decoded in memory. Each write swaps in a copy cleaned for the current time in
 * seconds, then rewrites the file through a temporary file.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.RechercheAuto
import fr.talraria.acemymusic.coeur.RecherchesGardees
import fr.talraria.acemymusic.coeur.ResultatTags
import java.io.File

/**
 * Encapsule la lecture/écriture atomique de `recherches-auto.json`.
 *
 * Le fichier mémorise les résultats de recherches récentes et les suggestions
 * proposées. Les écritures passent par un `.tmp` renommé ; le résultat du
 * renommage est rendu dans un `Result`.
 */
class DepotRecherchesAuto(private val dossier: File) {
    private val fichier = File(dossier, "recherches-auto.json")
    @Volatile private var contenu: RecherchesGardees? = null

    private fun maintenant(): Long = System.currentTimeMillis() / 1000

    /**
     * A failed read hands null to RecherchesGardees.decoder and that result is cached too, so the
     * file is read at most once per instance, whether the read succeeds or not.
     */
    private fun lire(): RecherchesGardees = contenu ?: synchronized(this) {
        contenu ?: runCatching { fichier.readText() }
            .getOrNull()
            .let { RecherchesGardees.decoder(it) }
            .also { contenu = it }
    }

    /**
     * The Boolean is what renameTo returned; an exception while writing yields a failed Result.
     * The in-memory copy is replaced either way.
     */
    private fun garder(c: RecherchesGardees): Result<Boolean> = synchronized(this) {
        val gardees = c.nettoyees(maintenant()).also { contenu = it }
        runCatching {
            val tmp = File(dossier, "${fichier.name}.tmp")
            tmp.writeText(RecherchesGardees.encoder(gardees))
            tmp.renameTo(fichier)
        }
    }

    private fun cle(f: FichierIndexe): String = RechercheAuto.cle(f.id, f.taille, f.modifie)

    fun recent(f: FichierIndexe): ResultatTags? = lire().recent(cle(f), maintenant())

    fun noter(f: FichierIndexe, r: ResultatTags): Result<Boolean> =
        garder(lire().avecResultat(cle(f), r, maintenant()))

    fun enPause(id: Long): Boolean = lire().enPause(id, maintenant())

    fun noterPropose(id: Long, r: ResultatTags): Result<Boolean> =
        garder(lire().avecPropose(id, r, maintenant()))

    fun sansNouveaute(id: Long, r: ResultatTags): Boolean =
        lire().sansNouveaute(id, r)
}
