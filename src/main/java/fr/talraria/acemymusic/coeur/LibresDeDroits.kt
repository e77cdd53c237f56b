package fr.talraria.acemymusic.coeur

import java.text.Normalizer

/**
 * Détection « libre de droits » et nettoyage des étiquettes d’un morceau.
 */
object LibresDeDroits {

    const val LIBELLE_DEFAUT = "Libre de droits"
    const val LIBRE = "libre"; const val COMMERCIAL = "commercial"

    private const val ESP = ""

    /** Étiquette de licence → motif cherché dans un texte normalisé. */
    val LICENCES = listOf(
        "" to "\\bncs\\b|\\bnocopyrightsounds\\b|\\bno copyright sounds\\b",
        "StreamBeats" to "\\bstreambeats\\b",
        "Epidemic Sound" to "\\bepidemic ?sound\\b",
        "YouTube Audio Library" to "\\baudio library\\b",
        "Creative Commons" to "\\bcreative commons\\b|\\bcc ?(by|0)\\b",
        "Jamendo" to "\\bjamendo\\b",
        "Free Music Archive" to "\\bfree music archive\\b",
        "Royalty Free" to "\\broyalty ?free\\b|\\blibres? de droits?\\b|\\bsans droits? d ?auteur\\b|\\bfree (background |vlog |stream )?music\\b",
        "No Copyright" to "\\bno copyright\\b|\\bnon copyright(ed)?\\b|\\bcopyright free\\b|\\bfree copyright\\b|\\bwithout copyright\\b|\\bcopyright safe\\b",
        "Free Download" to "\\bfree (download|dl)\\b"
    ).map { it.first to Regex(it.second) }

    /** Chaîne connue (forme normalisée) → étiquette de licence. */
    val CHAINES = mapOf(
        "nocopyrightsounds" to "",
        "" to "",
        "audio library" to "YouTube Audio Library",
        "audio library music for content creators" to "YouTube Audio Library",
        "youtube audio library" to "YouTube Audio Library",
        "vlog no copyright music" to "No Copyright",
        "no copyright music" to "No Copyright",
        "royalty free music" to "Royalty Free",
        "breaking copyright" to "No Copyright",
        "breaking copyright royalty free music" to "Royalty Free",
        "streambeats" to "StreamBeats",
        "streambeats by harris heller" to "StreamBeats",
        "epidemic sound" to "Epidemic Sound",
        "free music archive" to "Free Music Archive",
        "argofox" to "Creative Commons"
    )

    /** Artiste connu (forme normalisée) → étiquette de licence. */
    val ARTISTES_LIBRES = mapOf(
        "bensound" to "Royalty Free",
        "kevin macleod" to "Creative Commons"
    )

    /** Domaine cité dans un champ → étiquette de licence. */
    val DOMAINES = listOf(
        "" to "",
        "streambeats.com" to "StreamBeats",
        "epidemicsound.com" to "Epidemic Sound",
        "creativecommons.org" to "Creative Commons",
        "jamendo.com" to "Jamendo",
        "freemusicarchive.org" to "Free Music Archive",
        "incompetech.com" to "Creative Commons",
        "bensound.com" to "Royalty Free",
        "pixabay.com" to "Royalty Free",
        "chosic.com" to "Royalty Free",
        "uppbeat.io" to "Royalty Free"
    )

    /** Genres reconnus (forme normalisée). */
    val GENRES = setOf(
        "ambient", "bass", "chill", "chillhop", "chillout", "chill out", "chillstep",
        "cinematic", "classical", "country", "dance", "deep house", "",
        "drum and bass", "drum n bass", "drumstep", "dubstep", "",
        "electro", "electro house", "electronic", "electronica", "epic", "folk",
        "funk", "future bass", "future house", "glitch hop", "hardstyle", "",
        "hiphop", "house", "indie", "indie pop", "jazz", "lofi", "", "",
        "melodic dubstep", "metal", "orchestral", "piano", "pop", "progressive house",
        "", "reggae", "retrowave", "rock", "synthwave", "techno", "trance",
        "trap", "tropical house", "vlog music"
    )

    /** Genres sans information, que le nettoyage peut remplacer. */
    val GENRES_VIDES = setOf(
        "", "music", "musique", "other", "autre", "unknown", "inconnu",
        "audio", "people & blogs", "entertainment", "gaming", "film & animation"
    )

    /** Artistes sans information. */
    val ARTISTES_VIDES = setOf(
        "", "unknown", "unknown artist", "artiste inconnu", "inconnu",
        "various artists", "youtube", "newpipe", "", "none"
    )

    /** Mots de remplissage : tolérés autour d’une marque de licence, jamais
     *  suffisants seuls. */
    val REMPLISSAGE = setOf(
        "music", "musique", "song", "songs", "track", "background", "vlog",
        "vlogs", "for", "videos", "video", "youtube", "release", "released",
        "sound", "sounds", "free", "download", "", "copyright", "copyrighted",
        "royalty", "", "", "cc", "", "", "", "",
        "0", "1", "2", "3", "4", "gaming", "stream", "streaming", "safe",
        "library", "audio", "libre", "libres", "", "droit", "droits",
        "sans", "", "auteur", "creative", "commons", "",
        "nocopyrightsounds", "epidemic", "streambeats", "jamendo", "archive",
        "", "", "without", "use", "", "creators", "content",
        "monetize", "twitch", "the", "best", "new", "official"
    )

    /** Sigles laissés tels quels lors de la remise en casse. */
    val SIGLES = setOf(
        "", "", "", "", "",
        "", "", "", "", "",
        "", "II", "III", "", "",
        "", "", "", "", "",
        "", "CC", "", "", "",
        "", "", "", ""
    )

    private val EMOJIS = Regex("")
    private val GUILLEMETS = Regex("")
    private val GROUPE = Regex("")
    private val BARRE = Regex("")
    private val TIRET = Regex("")
    private val BY = Regex("", RegexOption.IGNORE_CASE)
    private val URL = Regex("", RegexOption.IGNORE_CASE)
    private val AUTRES = Regex("")
    private val MARQUES = Regex("")
    private val ESPACES = Regex("")
    private val BORDS = "".toSet()
    private val APOSTROPHES = setOf('\'', '`', '\u2018', '\u2019')
    private val MOT = Regex("")

    /** Forme de comparaison : sans accent, en minuscules. */
    fun normaliser(s: String?): String =
        Normalizer.normalize(s ?: "", Normalizer.Form.NFD)
            .replace(MARQUES, "").lowercase().replace(AUTRES, " ").trim()

    /** Étiquette de licence logée dans un texte, ou null. */
    fun licenceDuTexte(texte: String?): String? {
        val norme = normaliser(texte).ifEmpty { return null }
        return LICENCES.firstOrNull { (_, motif) -> motif.containsMatchIn(norme) }?.first
    }

    /** Domaine cité dans un champ → étiquette ; sinon null. */
    fun licenceUrl(texte: String?): String? {
        for (trouve in URL.findAll(texte ?: "")) {
            val hote = trouve.groupValues[1].lowercase()
            DOMAINES.firstOrNull { (domaine, _) ->
                hote == domaine || hote.endsWith(".$domaine")
            }?.let { return it.second }
        }
        return null
    }

    /** Chaîne connue → étiquette ; sinon null. */
    fun chaine(artiste: String?): String? =
        CHAINES[normaliser((artiste ?: "").replace(EMOJIS, " "))]

    /** Artiste → étiquette (chaîne connue ou artiste connu) ; sinon null. */
    fun artisteLibre(artiste: String?): String? {
        val forme = normaliser((artiste ?: "").replace(EMOJIS, " "))
        return CHAINES[forme] ?: ARTISTES_LIBRES[forme]
    }

    // --- Détection ---

    data class Tags(
        val titre: String = "", val artiste: String = "",
        val artisteAlbum: String = "", val album: String = "",
        val genre: String = "", val commentaire: String = "",
        val licence: String = "", val url: String = ""
    )

    data class Detection(val libre: Boolean, val licence: String?, val raisons: List<String>)

    private fun sansExtension(nom: String): String {
        val morceau = nom.replace('\\', '/').substringAfterLast('/')
        // Ne retire qu’une extension courte, placée après le premier caractère.
        val point = morceau.lastIndexOf('.')
        return if (point > 0 && morceau.length - point <= 6) morceau.substring(0, point)
        else morceau
    }

    /**
     * Présomption « libre de droits » à partir des étiquettes, du nom du
     * fichier et de ses dossiers.
     *
     * Une étiquette manuelle « commercial » l’emporte sur tout signe ; une
     * étiquette manuelle « libre » suffit à rendre le fichier libre.
     */
    fun detecter(t: Tags, nom: String = "", dossier: String = "", manuel: String? = null): Detection {
        val champs = listOf(
            t.titre, t.artiste, t.artisteAlbum, t.album,
            t.genre, t.commentaire, t.licence, sansExtension(nom)
        ) + dossier.replace('\\', '/').split(*charArrayOf())

        val raisons = mutableListOf<String>()
        if (manuel == COMMERCIAL) return Detection(false, null, listOf("manuel"))
        if (manuel == LIBRE) raisons += "manuel"

        // 1. Mots de licence dans les champs, le nom ou les dossiers.
        var licence: String? = null
        for (s in champs) {
            val trouvee = licenceDuTexte(s)
            if (trouvee != null) { licence = trouvee; raisons += "mots"; break }
        }
        // 2. Chaîne ou artiste connu.
        for (s in listOf(t.artiste, t.artisteAlbum)) {
            val trouvee = artisteLibre(s)
            if (trouvee != null) { raisons += "chaine"; if (licence == null) licence = trouvee; break }
        }
        // 3. Lien vers un domaine connu.
        for (s in listOf(t.url, t.commentaire, t.licence)) {
            val trouvee = licenceUrl(s)
            if (trouvee != null) { raisons += "url"; if (licence == null) licence = trouvee; break }
        }
        if (raisons.isEmpty()) return Detection(false, null, emptyList())
        return Detection(true, licence ?: LIBELLE_DEFAUT, raisons)
    }

    /** Présomption depuis une fiche de bibliothèque. */
    fun detecter(f: FicheBiblio, dossier: String = "", manuel: String? = null, licence: String = ""): Detection =
        detecter(
            Tags(titre = f.titre, artiste = f.artiste, album = f.album, licence = licence),
            nom = f.nom, dossier = dossier, manuel = manuel
        )

    // --- Épureur ---

    data class Epure(val texte: String, val licence: String?, val decore: Boolean, val genre: String)

    /** Espaces réduits et caractères de bordure retirés aux deux bouts. */
    private fun propre(s: String): String =
        s.replace(ESPACES, " ").trim { it in BORDS }

    /**
     * Remet en casse de titre un texte tout en majuscules d’au moins cinq
     * lettres ; les sigles restent tels quels.
     */
    fun casseTitre(texte: String): String {
        val lettres = buildString { for (c in texte) if (c.isLetter()) append(c) }
        if (lettres.length < 5) return texte                    // trop court
        if (lettres.any { it.isLowerCase() }) return texte       // casse déjà mixte
        return MOT.replace(texte) { m ->
            val mot = m.value
            if (mot in SIGLES) mot                              // sigles tels quels
            else mot.substring(0, 1).uppercase() + mot.substring(1).lowercase()
        }
    }

    /** Vrai si le segment porte une licence et ne contient que du remplissage. */
    private fun licenceSeule(segment: String): Boolean {
        val s = normaliser(segment); if (s.isEmpty()) return false
        if (licenceDuTexte(s) == null) return false
        return s.split(*charArrayOf()).all { it in REMPLISSAGE }
    }

    /** Retire la plus longue queue qui n’est qu’une licence entourée de
     *  remplissage, si le début garde au moins un vrai mot. */
    private fun sansQueue(s: String): Pair<String, String?> {
        val mots = s.split(*charArrayOf())
        for (cut in 1 until mots.size) {
            val suffixe = mots.subList(cut, mots.size).joinToString(" ")
            val avant = normaliser(mots.subList(0, cut).joinToString(" "))
            if (avant.isEmpty()) continue
            // Le début doit contenir autre chose que du remplissage.
            if (avant.split(*charArrayOf()).all { it in REMPLISSAGE }) continue
            if (licenceSeule(suffixe))
                return propre(mots.subList(0, cut).joinToString(" ")) to licenceDuTexte(suffixe)
        }
        return s to null
    }

    /**
     * Retire d’un texte le décor (émojis, guillemets) et les mentions de
     * licence ; relève au passage la licence et un genre éventuel.
     *
     * @param texte le texte brut (champ ou titre) à purger.
     */
    fun epurer(texte: String?): Epure {
        var t = texte ?: ""
        var licence: String? = null
        var genre: String = ""
        var decore = t.contains(EMOJIS) || t.contains(GUILLEMETS)
        // 1. Émojis et guillemets remplacés par des espaces.
        t = t.replace(EMOJIS, " ").replace(GUILLEMETS, " ")

        // 2. Groupe entre crochets ou parenthèses portant une licence : retiré.
        t = GROUPE.replace(t) { m ->
            val de = licenceDuTexte(m.groupValues[1])
            if (de != null) { if (licence == null) licence = de; " " } else m.value
        }

        // 3. Segments séparés par des barres : licence retirée, genre relevé.
        val barres = t.split(BARRE)
        if (barres.size > 1) {
            val restes = mutableListOf<String>()
            barres.forEachIndexed { i, m ->
                val de = licenceDuTexte(m)
                when {
                    de != null -> if (licence == null) licence = de
                    i > 0 && normaliser(m) in GENRES -> if (genre.isEmpty()) genre = propre(m)
                    else -> if (propre(m).isNotEmpty()) restes += m
                }
            }
            t = if (restes.isNotEmpty()) restes.joinToString(" | ") else barres[0]
        }

        // 4. Segments séparés par des tirets : ceux qui ne sont qu’une licence sont retirés.
        val tirets = t.split(TIRET)
        if (tirets.size > 1) {
            val restes = tirets.filter {
                if (licenceSeule(it)) { if (licence == null) licence = licenceDuTexte(it); false }
                else true
            }
            if (restes.isNotEmpty()) t = restes.joinToString(" - ")
        }

        // 5. Queue de licence accolée à la fin.
        var tt: String = propre(t)
        run { val (base, de) = sansQueue(tt); tt = base; if (licence == null) licence = de }
        if (tt.length > 2 && tt.first() in APOSTROPHES && tt.last() in APOSTROPHES) {
            // Texte entièrement entre apostrophes : on les retire.
            tt = propre(tt.substring(1, tt.length - 1))
            decore = true
        }
        // Rien ne reste : on garde le texte d’origine, seulement dédécoré.
        val resultat = if (tt.isEmpty())
            propre((texte ?: "").replace(EMOJIS, " ").replace(GUILLEMETS, " "))
        else tt
        return Epure(resultat, licence, decore, genre)
    }

    private fun meme(a: String, b: String): Boolean =
        a.isNotEmpty() && normaliser(a) == normaliser(b)

    // --- Nettoyage combiné (détection et épuration) ---

    data class Nettoyage(val artiste: String, val titre: String, val genre: String, val licence: String?, val libre: Boolean)

    /**
     * Fiche nettoyée, prête à l’affichage et à l’écriture.
     *
     * @param nom le nom du fichier : titre de repli et source de la détection.
     * @param manuel l’étiquette choisie à la main (« libre », « commercial » ou null).
     * @param dossier les dossiers du fichier.
     */
    fun nettoyer(t: Tags, nom: String = "", manuel: String? = null, dossier: String = ""): Nettoyage {
        val nomSeul = sansExtension(nom)
        val titreRaw = t.titre.trim()
        // Titre de repli : le nom du fichier quand le tag est vide.
        val titreSource = if (titreRaw.isNotEmpty() && titreRaw != nomSeul) titreRaw else nomSeul
        val artisteRaw = t.artiste.trim()
        var genre = t.genre.trim()

        val det = detecter(t, nom, dossier, manuel)
        val epT = epurer(titreSource); val epA = epurer(artisteRaw)
        var titre = epT.texte
        var artiste = epA.texte

        val licence: String? = (if (det.libre) det.licence else null) ?: epT.licence ?: epA.licence
        if (epT.genre.isNotEmpty() && normaliser(genre) in GENRES_VIDES) genre = epT.genre

        // L’artiste n’est qu’un genre ou une chaîne : il est vidé.
        val formeArtiste = normaliser(artiste)
        val artisteEcarte: Boolean
        if (formeArtiste in GENRES
            && (epA.licence != null || artiste != artisteRaw || chaine(artisteRaw) != null || det.libre)) {
            if (normaliser(genre) in GENRES_VIDES) genre = casseTitre(artiste)
            artiste = ""
            artisteEcarte = true
        } else if (chaine(artisteRaw) == null && chaine(artiste) == null) {
            if (formeArtiste in ARTISTES_VIDES) artiste = ""
            artisteEcarte = false
        } else {
            artiste = ""
            artisteEcarte = true
        }

        val libre = det.libre || (licence != null && manuel != COMMERCIAL)

        // « Titre by Artiste » dans le titre.
        val trouve = BY.find(titre)
        if (trouve != null && (artiste.isEmpty() || meme(artiste, trouve.groupValues[2]))
            && (libre || epT.decore || artiste.isEmpty())) {
            val avant = propre(trouve.groupValues[1])
            val auteur = propre(trouve.groupValues[2])
            if (avant.isNotEmpty() && auteur.isNotEmpty()
                && auteur.split(*charArrayOf()).size <= 5
                && (libre || epT.decore)) {
                if (artiste.isEmpty()) artiste = auteur
                titre = avant
            }
        }

        // « Artiste - Titre » quand l’artiste est inconnu.
        if (artiste.isEmpty() && BY.find(titre) == null) {
            val morceaux = TIRET.split(titre, 2)
            if (morceaux.size == 2 && propre(morceaux[0]).isNotEmpty() && propre(morceaux[1]).isNotEmpty()) {
                artiste = propre(morceaux[0])
                titre = propre(morceaux[1])
            }
        }

        // Artiste répété en tête du titre.
        if (artiste.isNotEmpty()) {
            val morceaux = TIRET.split(titre, 2)
            if (morceaux.size == 2 && meme(morceaux[0], artiste) && propre(morceaux[1]).isNotEmpty()) {
                titre = propre(morceaux[1])
            }
        }

        val titreFinal = if (!libre && !epT.decore) titre else casseTitre(titre)
        if (artiste.isEmpty() && !artisteEcarte) {
            artiste = if (normaliser(artisteRaw) in ARTISTES_VIDES) "" else artisteRaw
        }
        val licenceTag = t.licence.trim()
        val licenceFinale = if (libre) licenceTag.ifEmpty { licence } else null
        return Nettoyage(artiste, titreFinal, genre, licenceFinale, libre)
    }

    /** Champs dont la valeur nettoyée diffère de l’étiquette actuelle. */
    fun changements(t: Tags, nom: String = "", manuel: String? = null, dossier: String = ""): Map<ChampTag, String> {
        val n = nettoyer(t, nom, manuel, dossier)
        return buildMap {
            if (n.artiste.isNotEmpty() && n.artiste != t.artiste.trim()) put(ChampTag.ARTISTE, n.artiste)
            if (n.titre.isNotEmpty() && n.titre != t.titre.trim()) put(ChampTag.TITRE, n.titre)
            if (n.genre.isNotEmpty() && n.genre != t.genre.trim()) put(ChampTag.GENRE, n.genre)
            val licence = n.licence
            if (!licence.isNullOrEmpty() && licence != t.licence.trim()) put(ChampTag.LICENCE, licence)
        }
    }
}
