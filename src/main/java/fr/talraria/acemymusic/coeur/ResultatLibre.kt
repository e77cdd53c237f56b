package fr.talraria.acemymusic.coeur

/** Une ressource trouvée sur une source de musique libre, à proposer à l'utilisateur. */
data class ResultatLibre(
    val source: SourceLibre,
    val artiste: String,
    val titre: String,
    /** Licence de la ressource. */
    val licence: String? = null,
    /** Page de la fiche. */
    val page: String? = null,
    val annee: Int? = null,
    val pochette: String? = null,
    /** Identifiant vidéo YouTube. */
    val videoId: String? = null,
    /** Avatar de la chaîne YouTube. */
    val avatar: String? = null,
    /** Score du résultat. */
    val score: Double = 0.0,
)
