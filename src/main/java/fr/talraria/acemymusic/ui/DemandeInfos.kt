package fr.talraria.acemymusic.ui

/** Une demande « voir les infos » d'un titre. */
data class DemandeInfos(
    val artiste: String,
    val titre: String,
    val stationId: String? = null,
    val pochette: String? = null,
    val onglet: OngletInfos = OngletInfos.TITRE,
    val methode: String? = null,
    val origine: String? = null,
    val releve: Long? = null,
    val fichier: Long? = null,
)
