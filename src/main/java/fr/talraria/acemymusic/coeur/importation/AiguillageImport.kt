package fr.talraria.acemymusic.coeur.importation

/**
 * Aiguillage des exports : choisit le lecteur adapté à chaque entrée. Les détails de chaque forme
 * (Takeout, Spotify, CSV générique) restent dans leur propre lecteur ; ici on ne fait que les
 * répartir.
 */
object AiguillageImport {

    /**
     * Indique si l'entrée au [nom] donné est à importer : une entrée directe l'est toujours, les
     * autres seulement si Takeout ou Spotify les reconnaît.
     */
    fun retenu(nom: String, direct: Boolean): Boolean =
        direct || LecteurTakeout.garder(nom) || LecteurSpotify.garder(nom)

    private enum class Lecteur { TAKEOUT, SPOTIFY, GENERIQUE }

    /** Le lecteur par lequel passer une entrée, ou `null` (à écarter). */
    private fun lecteur(e: EntreeExport): Lecteur? = when {
        // Generic only for a direct entry that neither Takeout nor Spotify claims, so a known
        // export chosen directly still reaches its own reader.
        e.direct && LecteurGenerique.garder(e.nom) &&
            !LecteurTakeout.garder(e.nom) && !LecteurSpotify.garder(e.nom) -> Lecteur.GENERIQUE
        LecteurTakeout.garder(e.nom) -> Lecteur.TAKEOUT
        LecteurSpotify.garder(e.nom) -> Lecteur.SPOTIFY
        else -> null
    }

    /** Aiguille les entrées [lues] vers le lecteur adapté, écarte celles qui ne donnent rien. */
    fun lireEntrees(lues: List<EntreeExport>): List<ExportLu> {
        // Entries with no reader land under the null key and are never read.
        val parLecteur = lues.groupBy(::lecteur)
        // Output follows the enum order (Takeout, Spotify, generic), not input order; each reader
        // gets all its entries at once.
        return Lecteur.entries
            .mapNotNull { qui ->
                val ensemble = parLecteur[qui] ?: return@mapNotNull null
                when (qui) {
                    Lecteur.TAKEOUT -> LecteurTakeout.lire(ensemble)
                    Lecteur.SPOTIFY -> LecteurSpotify.lire(ensemble)
                    Lecteur.GENERIQUE -> LecteurGenerique.lire(ensemble)
                }
            }
            .filterNot { it.vide }
    }

}
