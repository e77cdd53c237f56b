package fr.talraria.acemymusic.coeur

/**
 * Mix « playlist proche de <station> » (hors direct) : la radio d'entrée et les fichiers
 * voyagent dans l'id, sous la forme `maradio-proche-<station>@<fichiers>`.
 */
object MaRadioProche {
    /** Nom générique de la playlist proche. */
    const val NOM = "Playlist proche (hors direct)"

    /** Le nom de la playlist proche d'une radio. */
    fun nomPlaylist(radio: String): String = "Playlist proche de $radio (hors direct)"

    /** La ligne de la notification. */
    fun ligneNotification(radio: String): String = "Hors direct · playlist proche de $radio"

    /** Le libellé de la carte affichée quand la radio est instable. */
    fun libelleCarte(radio: String): String = "$radio instable : lecture de la playlist proche"

    /** Le libellé du bouton de retour à la radio. */
    fun libelleRetour(radio: String): String = "Revenir à $radio"

    const val ID = "maradio-proche"
    private const val PREFIXE = "maradio-proche-"
    private const val SEP = "@"

    /** Nombre maximal de fichiers gardés dans l'id. */
    const val MAX = 500

    /**
     * Duplicates are dropped before the cap, in first-occurrence order, so up to MAX distinct
     * files fit. For example, station "fip" with [3, 3, 7] gives "maradio-proche-fip@3,7". The
     * station must not contain "@", because station() cuts at the first one.
     */
    fun id(station: String, fichiers: Collection<Long>): String =
        PREFIXE + station + SEP + fichiers.distinct().take(MAX).joinToString(",")

    /**
     * Only the prefix is tested. The bare ID, which lacks the trailing dash, does not match, and
     * an id with no "@" still does.
     */
    fun est(id: String?): Boolean =
        MaRadio.normaliser(id)?.startsWith(PREFIXE) == true

    /** La radio d'entrée (sans le préfixe), ou `null` si [id] n'est pas une playlist proche. */
    fun station(id: String?): String? =
        MaRadio.normaliser(id)
            ?.takeIf { it.startsWith(PREFIXE) }?.removePrefix(PREFIXE)?.substringBefore(SEP)
            ?.takeIf { it.isNotBlank() }

    /** Les fichiers portés par [id], ou vide si [id] n'est pas une playlist proche. */
    fun fichiers(id: String?): Set<Long> =
        MaRadio.normaliser(id)
            ?.takeIf { est(it) && it.contains(SEP) }
            ?.substringAfter(SEP)
            ?.split(',')
            ?.mapNotNull { it.toLongOrNull() }
            ?.toSet()
            ?: emptySet()
}
