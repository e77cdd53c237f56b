package fr.talraria.acemymusic.coeur

/**
 * Règle pure du choix de la pochette.
 *
 * Une radio n'a qu'une image : son logo. Pour les autres contenus, l'image
 * choisie à la main passe avant tout le reste.
 */
object ChoixPochette {

    /**
     * La source qui a donné la pochette d'un titre de la station.
     *
     * [id] est la chaîne qui identifie la source.
     */
    enum class SourceTitre(val id: String) {
        /** L'image que la radio transmet avec le morceau. */
        RADIO("radio"),

        /** La page qui lit actuellement la radio (ce qu'elle montre au même instant). */
        SITE("site"),

        /** Le choix rapide d'une image au lancement de l'écoute. */
        DECISION("decision"),

        /** La base communautaire ACe. */
        BASE_ACE("base_ace"),

        /** La pochette de l'album, trouvée sur MusicBrainz. */
        MUSICBRAINZ("musicbrainz"),

        /** La pochette de la piste sur YouTube Music. */
        YOUTUBE_MUSIC("youtube_music")
    }

    /**
     * Le contenu tel que la décision en lit les sources : son logo et ce qui peut
     * le vêtir de pochettes de titre.
     */
    data class Entree(
        /** Vrai pour une station de radio. */
        val radio: Boolean = false,
        val choisie: String? = null,
        /** Pochettes de titre, dans l'ordre où elles sont proposées. */
        val titre: List<String> = emptyList(),
        val fichier: String? = null,
        /** La pochette du fond automatique, placée après le fichier et avant le logo. */
        val auto: String? = null,
        val logo: String? = null,
        /**
         * Le contenu n'est qu'un fichier : jamais de logo, et l'icône de
         * l'application à défaut d'autre image.
         */
        val fichierSeul: Boolean = false,
    )

    /** Une image candidate et d'où elle vient. */
    data class Choix(val url: String?, val provenance: Provenance)

    enum class Provenance(val id: String, val libelle: String) {
        CHOISIE("choisie", "votre pochette"),
        TITRE("titre", "pochette du titre"),
        FICHIER("fichier", "pochette de votre fichier"),
        LOGO("logo", "logo de la station"),
        DEFAUT("defaut", "icône de l'application"),

        /** Rien à afficher, pas même l'icône par défaut. */
        AUCUNE("aucune", "")
    }

    /** Le premier des candidats, sinon une image vide. */
    fun choisir(entree: Entree): Choix {
        // An empty list also covers a radio without a logo, which then ends as AUCUNE unless it is
        // a file alone.
        val premier = candidats(entree).firstOrNull()
        // Un fichier seul sans image affiche l'icône de l'application ; le reste
        // reste sans image.
        return premier ?: Choix(
            url = null,
            provenance = if (entree.fichierSeul) Provenance.DEFAUT else Provenance.AUCUNE
        )
    }

    /** Les candidats dans l'ordre de préférence — celui de [choisir] en tête. */
    fun candidats(entree: Entree): List<Choix> {
        // fichierSeul wins over radio: a radio flagged as a file alone takes the full list below,
        // but without its logo.
        if (entree.radio && !entree.fichierSeul) {
            // Une radio ne montre que son logo.
            return listOfNotNull(entree.logo?.ifBlank { null }?.let { Choix(it, Provenance.LOGO) })
        }
        // Duplicates are dropped only at the end, so a URL given twice keeps its earlier,
        // higher-ranked provenance. If choisie and logo are the same URL, it comes out as CHOISIE.
        val liste = mutableListOf<Choix>()
        // Blank strings count as absent, here and for every other source.
        entree.choisie?.ifBlank { null }?.let { liste += Choix(it, Provenance.CHOISIE) }
        // Les pochettes de titre suivent l'image choisie.
        entree.titre.mapNotNull { it.ifBlank { null } }
            .forEach { liste += Choix(it, Provenance.TITRE) }
        // The file image ranks above the automatic background, although that background is
        // labelled TITRE.
        entree.fichier?.ifBlank { null }?.let { liste += Choix(it, Provenance.FICHIER) }
        // Le fond automatique compte comme une pochette de titre, après le fichier.
        entree.auto?.ifBlank { null }?.let { liste += Choix(it, Provenance.TITRE) }
        // Puis le logo, sauf pour un fichier seul.
        if (!entree.fichierSeul) {
            entree.logo?.ifBlank { null }?.let { liste += Choix(it, Provenance.LOGO) }
        }
        // Sans doublon d'URL : la première occurrence l'emporte.
        return liste.distinctBy { it.url }
    }

    /**
     * Décompose une clé `url|source` en `(url, source)` ; `null` quand la clé n'a
     * pas de séparateur ou que la source est vide.
     */
    fun titreDeCle(cleAime: String): Pair<String, String>? {
        // Splits at the first '|', so the url part never holds one and later bars stay in the
        // source: "a|b|c" gives ("a", "b|c"). An empty url part is still accepted.
        val separateur = cleAime.indexOf('|')
        if (separateur < 0) return null
        val source = cleAime.substring(separateur + 1)
        if (source.isBlank()) return null
        return cleAime.substring(0, separateur) to source
    }

    /** L'ordre des sources TITRE d'une entrée : déduit de celui de [SourceTitre]. */
    val ORDRE_TITRE: List<SourceTitre> = SourceTitre.entries

    /**
     * Les pochettes de titre non vides, dans l'ORDRE des sources (pas celui de la
     * table).
     */
    fun sourcesTitre(sources: Map<SourceTitre, String?>): List<String> =
        ORDRE_TITRE.mapNotNull { sources[it]?.ifBlank { null } }

    /** Dimension maximale (px) d'un fond de pochette. */
    const val COTE_MAX = 600

    /** Nombre maximal d'octets (5 Mio). */
    const val OCTETS_MAX: Long = 5L * 1024 * 1024
}
