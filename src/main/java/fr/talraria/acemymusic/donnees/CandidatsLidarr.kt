package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.AlbumLidarr

/** Résultat d'une recherche d'album dans Lidarr. */
sealed interface CandidatsLidarr {
    /** L'album a été trouvé de façon décisive. */
    data class Un(val album: AlbumLidarr) : CandidatsLidarr
    /** Plusieurs bonnes réponses sont possibles : c'est l'humain qui tranche. */
    data class Choix(val albums: List<AlbumLidarr>) : CandidatsLidarr
    /** Aucun album suffisamment fiable n'a été trouvé. */
    data class Aucun(val message: String) : CandidatsLidarr
}
