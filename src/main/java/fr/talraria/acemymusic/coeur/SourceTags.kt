package fr.talraria.acemymusic.coeur

/**
 * Source de tags. Une instance par source interrogée : [id] identifie la source,
 * [nom] sert au libellé, et [intervalleMs] fixe le rythme des requêtes vers cette source.
 */
enum class SourceTags(val id: String, val nom: String, val intervalleMs: Long) {
    MUSICBRAINZ("musicbrainz", "MusicBrainz", 1_100L),
    DISCOGS("discogs", "Discogs", 1_000L),
    THEAUDIODB("theaudiodb", "TheAudioDB", 2_000L),
    /**
     * Zero interval because cleaning is local and sends no request; enLigne treats only this entry
     * as offline.
     */
    NETTOYAGE("nettoyage", "Nettoyage", 0L),
    ;

    /** Vrai pour les sources en ligne ; faux pour le nettoyage local. */
    val enLigne: Boolean get() = this != NETTOYAGE
}
