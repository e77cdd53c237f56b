package fr.talraria.acemymusic.coeur.duree

/** Les réparations de durée disponibles, identifiées par leur code. */
enum class ReparationDuree(val code: String, val libelle: String) {
    /** MP3 : l'en-tête Xing est réécrit, les trames audio restent inchangées. */
    XING("xing", "en-tête Xing écrit (trames audio inchangées)"),

    /** MP4 (.m4a/.aac/.mp4) : les durées de l'en-tête sont recalculées, les
     * échantillons restent inchangés. */
    MP4("mp4", "durées de l'en-tête MP4 recalculées (échantillons inchangés)"),
    ;

    companion object {
        /**
         * An unknown code gives null, and codes must match exactly, including case.
         */
        fun de(code: String?): ReparationDuree? = entries.find { it.code == code }
    }
}
