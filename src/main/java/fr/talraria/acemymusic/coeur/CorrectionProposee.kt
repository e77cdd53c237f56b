package fr.talraria.acemymusic.coeur

/**
 * Pure checks on a fiche's tags that decide whether to offer a correction; nothing is written.
 */
object CorrectionProposee {

    /**
     * Les genres qui ne disent rien — « autre(s) », « inconnu », « général »…
     */
    val GENRES_VIDES = setOf(
        "other", "others", "autre", "autres",
        "unknown", "inconnu", "genre", "misc", "miscellaneous", "none", "default", "general",
        "généralités", "music", "musique", "audio", "<unknown>", "unknown genre", "undefined",
    )

    // Les titres qui sont encore un nom de fichier : une extension audio, un nom générique
    // d'enregistreur suivi d'un numéro, ou des mots liés par des soulignés.
    private val EXTENSION_AUDIO = Regex(
        """\.(mp3|m4a|aac|ogg|oga|opus|flac|wav|wma|webm|mp4|amr|3gp)$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The word must be followed by a digit: "Track 01" and "REC_2023" match, but "Track" alone
     * does not.
     */
    private val NOM_GENERIQUE = Regex(
        """^(track|piste|audio|aud|rec|recording|enregistrement|voice|son|sound|ptt""" +
            """|untitled|sans[ _-]titre)[\s_-]*[0-9][0-9A-Za-z_-]*$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Two or more space-free chunks joined by single underscores: "mon_titre" matches, "mon
     * titre_x" does not.
     */
    private val SOULIGNES = Regex("""^[^\s_]+(_[^\s_]+)+$""")

    // Un genre-code numérique : « (12) », « 12 »
    private val GENRE_CODE = Regex("""^\(?[0-9]{1,3}\)?$""")

    /** Le titre d'un enregistreur ou d'un fichier, pas celui d'une musique. */
    fun titreNomDeFichier(titre: String): Boolean {
        val brut = titre.trim()
        // An empty title is left to SANS_TITRE rather than counted as a file name.
        if (brut.isEmpty()) return false
        return EXTENSION_AUDIO.containsMatchIn(brut) ||
            NOM_GENERIQUE.matches(brut) ||
            SOULIGNES.matches(brut)
    }

    /** Le genre est une étiquette vide de sens ou un code (cf. [GENRES_VIDES]) : bon à remplir. */
    fun genreVide(genre: String?): Boolean {
        // Null or blank is not flagged. Lowercasing lets "Other" match, so the set must stay
        // lowercase. Codes such as "(12)" or "7" also count.
        val g = genre?.trim()?.lowercase() ?: return false
        if (g.isEmpty()) return false
        return g in GENRES_VIDES || GENRE_CODE.matches(g)
    }

    /**
     * Les informations qui manquent à la fiche : constat pur, rien n'est décidé.
     *
     * Une année au-delà de [anneeMax] est suspecte ; [genre], s'il est donné, est vérifié par
     * [genreVide].
     */
    fun manques(
        f: FicheBiblio,
        genre: String? = null,
        anneeMax: Int? = null,
    ): Set<ManqueCorrection> = buildSet {
        val raisons = FichiersAIdentifier.raisons(f)
        if (RaisonFichierAIdentifier.SANS_ARTISTE in raisons) add(ManqueCorrection.INTERPRETE)
        if (RaisonFichierAIdentifier.SANS_TITRE in raisons) add(ManqueCorrection.TITRE)
        else if (titreNomDeFichier(f.titre)) add(ManqueCorrection.NOM_DE_FICHIER)
        if (RaisonFichierAIdentifier.NOM_NEWPIPE in raisons) add(ManqueCorrection.NOM_NEWPIPE)
        if (RaisonFichierAIdentifier.MENTIONS in raisons) add(ManqueCorrection.MENTIONS)
        if (RaisonFichierAIdentifier.CONFLIT in raisons) add(ManqueCorrection.CONFLIT)
        // A missing year counts as 0, so it is never flagged against a non-negative anneeMax.
        if (anneeMax != null && (f.annee ?: 0) > anneeMax) add(ManqueCorrection.ANNEE_SUSPECTE)
        if (genreVide(genre)) add(ManqueCorrection.GENRE_VIDE)
    }

    /**
     * Une correction est-elle à proposer ? Seulement pour une fiche pas encore traitée (cf.
     * [dejaTraite]) à laquelle il manque quelque chose.
     */
    fun proposer(
        f: FicheBiblio,
        corrige: Boolean,
        identifiantsMusicBrainz: Boolean = false,
        parEmpreinte: Boolean = false,
        genre: String? = null,
        anneeMax: Int? = null,
    ): Boolean = !dejaTraite(corrige, identifiantsMusicBrainz, parEmpreinte) &&
        manques(f, genre, anneeMax).isNotEmpty()

    /**
     * La fiche est corrigée, d'après son entrée ou le journal.
     */
    fun corrige(entree: EntreeFichierAIdentifier?, auJournal: Boolean): Boolean =
        entree?.etat == EtatFichierAIdentifier.CORRIGE || auJournal

    /**
     * La fiche est déjà corrigée, porte des identifiants MusicBrainz ou a été identifiée par
     * empreinte.
     */
    fun dejaTraite(
        corrige: Boolean,
        identifiantsMusicBrainz: Boolean,
        parEmpreinte: Boolean,
    ): Boolean = corrige || identifiantsMusicBrainz || parEmpreinte
}
