package fr.talraria.acemymusic.coeur

/** État d'une demande de téléchargement par album. */
enum class EtatDemandeLidarr(val code: String, val libelle: String) {
    DEMANDE("demande", "Demandé à Lidarr"),
    TELECHARGEMENT("telechargement", "En téléchargement dans Lidarr"),
    TELECHARGE("telecharge", "Téléchargé par Lidarr");

    /**
     * Matches on code only. A code that is unknown, absent or renamed reads as DEMANDE.
     */
    companion object {
        /** Code inconnu/absent → DEMANDE. */
        fun depuis(code: String?): EtatDemandeLidarr =
            entries.find { it.code == code } ?: DEMANDE
    }
}
