package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.Morceau
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/** File de lecture de « Ma musique » : les fichiers d'un dossier, lus à la
 * suite. Une file par station, recalculée quand on (re)lance le dossier ;
 * on y vide les fichiers au fil de l'écoute. Robuste si un fichier a été
 * renommé, déplacé ou supprimé entre-temps : on saute, on n'arrête pas. */
class FileMaMusique(
    private val radios: RadiosApp,
    private val versItem: (Morceau, id: String, nom: String) -> MediaItem,
) {
    private val restes = ConcurrentHashMap<String, ArrayDeque<Long>>()

    /** Prochains fichiers de la file de [stationId] ;
     * (re)part du début si [nouveau] ou premier appel. */
    suspend fun suivants(stationId: String, nouveau: Boolean, combien: Int): List<MediaItem> {
        val s = MaRadio.normaliser(stationId)!!
        if (nouveau || restes[s] == null) {
            radios.locaux.pret()
            restes[s] = ArrayDeque(LectureChezMoi.fichiers(s))
        }
        val reste = restes.getValue(s)
        // morceaux connus, indexés par identifiant.
        val courants = radios.musique.morceaux.value.associateBy { it.id }
        val trouves = mutableListOf<Morceau>()
        synchronized(reste) {
            while ((nouveau || trouves.size < combien) && reste.isNotEmpty()) {
                val idCourant = reste.removeFirst()
                val morceau = courants[idCourant]
                    ?: radios.locaux.retrouver(idCourant)?.let { courants[it.id] } // renommé/déplacé ?
                if (morceau != null) trouves.add(morceau)
                // sinon (supprimé) : ignoré, on passe au suivant.
            }
        }
        if (trouves.isEmpty()) {
            if (nouveau) EtatLecture.erreur.value =
                "Ce fichier est introuvable : renommé, déplacé ou supprimé. Rouvrez Ma musique pour relire les fichiers."
            throw IOException("fin de la file Ma musique")
        }
        // conversion en MediaItem sur le dispatcher IO.
        return withContext(Dispatchers.IO) { trouves.map { versItem(it, s, "Ma musique") } }
    }
}
