package fr.talraria.acemymusic.coeur.migration

import fr.talraria.contrat.mymusic1.Manifeste
import fr.talraria.contrat.mymusic1.RessourceExportee
import java.io.IOException
import java.io.InputStream

/**
 * Une source déjà préparée : le contrat n'a plus qu'à être ouvert, vérifié, puis confirmé.
 */
interface SourceExport {
    @Throws(IOException::class)
    fun manifeste(): Manifeste

    @Throws(IOException::class)
    fun ouvrir(ressource: RessourceExportee): InputStream

    /**
     * Last step, called after the opened resources have been checked; it takes the manifest's
     * SHA-256.
     */
    @Throws(IOException::class)
    fun confirmer(sha256Manifeste: String)
}
