/*
 * Reads the CSV files of a YouTube Music Takeout: library song files become liked tracks, and
 * every other CSV under a playlists folder becomes one playlist. lire builds the library tracks
 * first and indexes them by video ID, so playlist rows, which carry only a video ID and an added
 * date, can borrow artist, title, album and duration from the library. A playlist is named from
 * playlists.csv when a title there has the same cleNom key as the cleaned file name, and otherwise
 * from that file name. Path tests are case-insensitive throughout.
 */
package fr.talraria.acemymusic.coeur.importation

/**
 * Lecteur du Google Takeout YouTube Music (CSV).
 *
 * Disposition reconnue (dossier anglais "Youtube and Youtube Music/" ou
 * français "Youtube et Youtube Music/") :
 *  - "Music Library Songs.csv" (ou "Bibliothèque-musicale-titres.csv")
 *    → titres aimés, dans l'ordre de la bibliothèque ;
 *  - playlists/playlists.csv (titre d'origine ↔ fichier local)
 *  - playlists/<Nom>.csv → une liste par playlist.
 *
 * Les autres fichiers sont ignorés.
 */
object LecteurTakeout {
    /**
     * Compared with contains against lower-cased paths, so the folder may sit at any depth in the
     * archive.
     */
    private val DOSSIERS = listOf("youtube et youtube music/", "youtube and youtube music/")

    private val BIBLIOTHEQUE = listOf("music library songs.csv", "bibliothèque-musicale-titres.csv")

    /**
     * Header aliases for French and English exports; champ takes the first one present with a
     * non-empty value.
     */
    private val COL_ID = listOf("ID vidéo", "Video ID", "Video Id")
    private val COL_TITRE_LISTE = listOf("Titre (d'origine) de la playlist", "Playlist Title (Original)", "Title")
    /**
     * Removes a leading "vidéos de " or "videos of ", in any case, from playlist file names.
     */
    private val PREFIXE = Regex("""^(?:vidéos de |videos of )""", RegexOption.IGNORE_CASE)
    /**
     * Removes a trailing " videos" or "-videos", in any case.
     */
    private val SUFFIXE = Regex("""(?:[- ]videos)$""", RegexOption.IGNORE_CASE)
    /**
     * Hours, minutes and seconds are each optional but must come in that order; an empty text also
     * matches, which dureeMs rejects.
     */
    private val DUREE = Regex("""^(?:(\d+)h)?(?:(\d+)m)?(?:(\d+)s)?$""")

    private fun String.bas() = lowercase()

    private fun estBibliotheque(nom: String): Boolean = BIBLIOTHEQUE.any { nom.bas().endsWith(it) }

    /** Fichiers d'intérêt sous un dossier "Youtube et Youtube Music/". */
    fun garder(nom: String): Boolean {
        val bas = nom.bas()
        return DOSSIERS.any { bas.contains(it) } &&
            (estBibliotheque(bas) || (bas.contains("/playlists/") && bas.endsWith(".csv")))
    }

    /** Durée "3m25s" → millisecondes. */
    fun dureeMs(texte: String?): Long? {
        val m = DUREE.matchEntire(texte.orEmpty().trim()) ?: return null
        // For "3m25s" the groups are "", "3", "25", giving 0, 3, 25, so ((0*60+3)*60+25)*1000 =
        // 205000 ms.
        val (h, min, s) = m.groupValues.drop(1).map { it.toLongOrNull() ?: 0L }
        // An empty or blank text matches with all groups empty and must give null, not 0.
        if (m.groupValues.drop(1).all { it.isEmpty() }) return null
        return ((h * 60 + min) * 60 + s) * 1000
    }

    private fun lignes(octets: ByteArray) = CsvImport.lire(SourcesImport.decoder(octets)).lignes

    /**
     * Trims only after choosing, so a whitespace-only value still wins and yields an empty string;
     * no match also yields empty.
     */
    private fun CsvImport.Ligne.champ(noms: List<String>): String = noms.firstNotNullOfOrNull { get(it)?.takeIf(String::isNotEmpty) }.orEmpty().trim()

    private fun titreBibliotheque(l: CsvImport.Ligne) =
        titreImporte(
            // L'artiste principal d'abord, sinon la liste des artistes.
            artiste = l["Artist Name 1"].orEmpty().ifEmpty { l["Artist Names"].orEmpty() },
            titre = l["Song Title"].orEmpty(),
            album = l["Album Title"],
            dureeMs = dureeMs(l["Duration"]),
            idVideo = l.champ(COL_ID),
        )

    /** "vidéos de Chill Sounds.csv" → "Chill Sounds". */
    private fun nomFichierListe(nom: String): String = nom.substringAfterLast('/').dropLast(4).replace(PREFIXE, "").replace(SUFFIXE, "").trim()

    /**
     * Replaces every character other than a letter, digit, underscore or space with an underscore,
     * then trims and lower-cases, so "Rock/Pop" and "Rock_Pop" both become "rock_pop".
     */
    private fun cleNom(nom: String) = nom.replace(Regex("""[^\p{L}\p{N}_ ]"""), "_").trim().lowercase()

    /** Sans playlists.csv, aucun nom d'origine : le nom de fichier suffit alors. */
    private fun nomsDOrigine(octets: ByteArray?): Map<String, String> =
        octets
            ?.let(::lignes)
            ?.mapNotNull { l -> l.champ(COL_TITRE_LISTE).takeIf(String::isNotEmpty) }
            ?.associate { cleNom(it) to it }
            .orEmpty()

    private fun liste(
        nom: String,
        octets: ByteArray,
        connus: Map<String, TitreImporte>,
    ): ListeImportee {
        val titres =
            lignes(octets).mapNotNull { l ->
                val id = l.champ(COL_ID).ifEmpty { return@mapNotNull null }
                val ajout = l.premiereAutre(COL_ID)
                // A library hit supplies artist, title, album and duration; otherwise only the ID
                // and added date are kept.
                val bib = connus[id]
                if (bib != null) {
                    titreImporte(bib.artiste, bib.titre, bib.album, bib.dureeMs, idVideo = id, ajouteLe = ajout)
                } else {
                    titreImporte(
                        idVideo = id,
                        ajouteLe = ajout,
                    )
                }
            }
        return ListeImportee(nom, titres)
    }

    fun lire(entrees: List<EntreeExport>): ExportLu? {
        // Empty input gives null rather than an empty export.
        if (entrees.isEmpty()) return null
        val titres =
            entrees
                .filter { estBibliotheque(it.nom) }
                .flatMap { e -> lignes(e.octets).map(::titreBibliotheque) }
                .filter { it.titre.isNotEmpty() }
        // Tracks without a video ID cannot be looked up; with duplicate IDs the last library row
        // wins.
        val parId = titres.filter { it.idVideo.isNotEmpty() }.associateBy { it.idVideo }

        // Only the first playlists.csv found supplies original names.
        val nomsOrigine = nomsDOrigine(entrees.firstOrNull { it.nom.bas().endsWith("/playlists/playlists.csv") }?.octets)
        val listes =
            entrees
                .sortedBy { it.nom }
                .filter {
                    val b = it.nom.bas()
                    // The index file and library files are not playlists, even when they sit under
                    // a playlists folder.
                    b.contains("/playlists/") && !b.endsWith("/playlists/playlists.csv") && !estBibliotheque(b)
                }.mapNotNull { e ->
                    val fichier = nomFichierListe(e.nom)
                    // Playlists with no row carrying a video ID come out empty and are dropped.
                    liste(nomsOrigine[cleNom(fichier)] ?: fichier, e.octets, parId).takeIf { it.titres.isNotEmpty() }
                }
        return ExportLu("takeout", titres, listes)
    }
}
