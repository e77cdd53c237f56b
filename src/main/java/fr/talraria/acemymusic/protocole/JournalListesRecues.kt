package fr.talraria.acemymusic.protocole

import android.content.Context
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.contrat.mymusic1.ListeDemandee

/**
 * Conserve la dernière liste reçue dans les préférences partagées : son
 * contexte, son libellé et les identifiants des morceaux trouvés, dans
 * l'ordre, séparés par des virgules.
 */
internal class JournalListesRecues(
    private val contexte: Context,
) : SuiteDeLaListe {

    /**
     * Only the latest list is kept, because each call replaces all three keys. apply() updates
     * memory immediately and writes the file in the background. With no tracks found, the stored
     * ids string is empty.
     */
    override fun traiter(liste: ListeDemandee, trouves: List<Morceau>) {
        contexte.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).edit()
            .putString(CLE_CONTEXTE, liste.contexte.code)
            .putString(CLE_LIBELLE, liste.libelle)
            .putString(CLE_FICHIERS, trouves.joinToString(",") { it.id.toString() })
            .apply()
    }

    private companion object {
        const val FICHIER = "listes_recues"
        const val CLE_CONTEXTE = "contexte"
        const val CLE_LIBELLE = "libelle"
        const val CLE_FICHIERS = "fichiers"
    }
}
