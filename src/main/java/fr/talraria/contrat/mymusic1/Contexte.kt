package fr.talraria.contrat.mymusic1

/** Version du contrat. */
const val VERSION_CONTRAT = "mymusic-1"

/**
 * Le contexte dans lequel la réception a eu lieu. Chaque valeur porte son [code], utilisé en JSON.
 */
enum class Contexte(val code: String) {
    /** Lecture d'une playlist radio — non comptée en joué. */
    PLAYLIST_RADIO("playlist_radio"),
    /** Attente pendant une coupure — comptée en joué. */
    ATTENTE_COUPURE("attente_coupure"),
    /** Playlist proche — comptée en joué. */
    PLAYLIST_PROCHE("playlist_proche"),
    /** Bibliothèque chez moi — comptée en joué. */
    CHEZ_MOI("chez_moi"),
    /** Un morceau est aimé — non compté en joué. */
    J_AIME("j_aime"),
    /** Un morceau ou une station est téléchargé — non compté en joué. */
    TELECHARGER("telecharger");

    /** Vrai si, par sa seule présence, ce contexte constitue un « joué ».
     * [PLAYLIST_RADIO], [J_AIME] et [TELECHARGER] en sont exclus. */
    val joue: Boolean
        get() = when (this) {
            // The when has no else, so a new entry will not compile until it is classed as played
            // or not played here.
            ATTENTE_COUPURE, PLAYLIST_PROCHE, CHEZ_MOI -> true
            PLAYLIST_RADIO, J_AIME, TELECHARGER -> false
        }

    companion object {
        /**
         * A null or unknown code gives null rather than an exception; the codes are distinct, so
         * at most one entry matches.
         */
        fun depuisCode(code: String?): Contexte? = entries.firstOrNull { it.code == code }
    }
}
