package fr.talraria.acemymusic.coeur.importation

/**
 * Les services source d'un import et leurs libelles d'affichage.
 */
object ServicesImport {
    /**
     * These ids are the keys of LIBELLES and the suffix added by provenance; an id absent from
     * LIBELLES is displayed as itself.
     */
    const val TAKEOUT = "takeout"
    const val SPOTIFY = "spotify"
    const val DEEZER = "deezer"
    const val QOBUZ = "qobuz"
    const val FICHIER = "fichier"

    /** Libelles affiches dans les ecrans d'import. */
    val LIBELLES = mapOf(
        TAKEOUT to "Google Takeout (YouTube Music)",
        SPOTIFY to "Spotify",
        DEEZER to "Deezer",
        QOBUZ to "Qobuz",
        FICHIER to "Fichier (CSV, M3U, XSPF)",
    )

    /** Libelle du service, ou l'identifiant lui-meme s'il est inconnu. */
    fun libelle(service: String): String = LIBELLES[service] ?: service

    /**
     * Provenance d'un element importe : `import:<service>`. Le libelle
     * d'affichage s'obtient via [libelle].
     */
    const val PREFIXE_PROVENANCE = "import:"

    /**
     * For example, provenance(DEEZER) gives "import:deezer", with no separator beyond the one in
     * the prefix.
     */
    fun provenance(service: String): String = "$PREFIXE_PROVENANCE$service"
}
