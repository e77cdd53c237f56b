package fr.talraria.acemymusic.coeur

/**
 * Source proposée par la radio **« Musique libre de droits »**.
 *
 * [code] identifie la source, [nom] sert au libellé et [intervalleMs] fixe
 * l'intervalle entre deux requêtes vers cette source.
 */
enum class SourceLibre(val code: String, val nom: String, val intervalleMs: Long) {
    /**
     * Intervals are in milliseconds: Jamendo every 2 s, the two others every 3 s.
     */
    JAMENDO("jamendo", "Jamendo", 2_000L),
    PAGE("page", "Page d'origine", 3_000L),
    YOUTUBE("youtube", "YouTube Music", 3_000L);
}
