package fr.talraria.acemymusic.coeur

/**
 * Une demande de téléchargement confiée à Lidarr, suivie jusqu'à son aboutissement. Pur, sans android.
 *
 * @param cle clé primaire stable de la demande.
 * @param mbidAlbum identifiant MusicBrainz de l'album demandé.
 * @param mbidArtiste identifiant MusicBrainz de l'artiste porteur de l'album.
 * @param titreAlbum libellé affiché dans le suivi.
 * @param idLidarr id attribué par Lidarr, null tant qu'inconnu.
 * @param le instant de la demande (ms epoch), 0L par défaut.
 * @param etat état courant de la demande.
 */
data class DemandeLidarr(
    val cle: String,
    val mbidAlbum: String,
    val mbidArtiste: String,
    val titreAlbum: String,
    val idLidarr: Int? = null,
    val le: Long = 0,
    val etat: EtatDemandeLidarr = EtatDemandeLidarr.DEMANDE,
) {
    /** Vraie ssi l'album a été téléchargé. */
    val terminee: Boolean get() = etat == EtatDemandeLidarr.TELECHARGE
}
