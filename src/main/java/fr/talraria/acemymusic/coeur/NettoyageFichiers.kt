package fr.talraria.acemymusic.coeur

/**
 * Nettoyage des balises et des noms de fichiers musicaux.
 *
 * On retire les mentions de publication (clip, paroles, identifiants vidéo), la numérotation
 * de piste ou de disque, les suffixes de canaux et les genres génériques, pour en tirer
 * l'artiste, le titre et les numéros, et proposer les corrections correspondantes.
 */
object NettoyageFichiers {

    /** Version des règles de nettoyage. */
    const val VERSION = 3

    /** Un brouillon d'écriture. Les `null` désignent une valeur qui ne doit pas être écrite. */
    data class Proposition(
        val id: String,
        val artiste: String?,
        val titre: String?,
        /** Les champs à vider, et non ceux à écrire. */
        val effacer: Set<ChampTag>,
        /** Numéro de piste tiré du nom de fichier, quand les balises l'ont vide. */
        val piste: String? = null,
        val disque: String? = null,
    )

    private val ESPACES = Regex("[\\s\\u000B\\u000C]+")
    private val EXTENSION = Regex("\\.[A-Za-z0-9]{2,5}$")

    /**
     * Identifiant YouTube entre crochets ou parenthèses, de onze caractères.
     *
     * On ne le retire que s'il porte un signe : un chiffre, un tiret, un souligné ou une
     * capitale après une minuscule.
     */
    private val ID_VIDEO = Regex("""\s*[\[(]([A-Za-z0-9_-]{11})[\])]""")
    private val ID_SIGNE = Regex("""[0-9_-]|[a-z][A-Z]""")

    /** Mots qui signalent une version d'un titre. */
    const val MOTS_VERSION: String =
        "(?:edit|mix|remix|version|remaster(?:ed)?|remasteris[ée]e?|live|radio|" +
            "extended|original|mono|stereo|single|instrumental|acoustic|acoustique|demo|bonus|explicit|clean|deluxe|" +
            "anniversary)"
    val MENTIONS_FORTES: Set<String> = setOf(
        "video", "vidéo", "videoclip", "clip", "audio",
        "lyric", "lyrics", "paroles", "visualizer", "visualiser",
        "hd", "hq", "4k", "8k", "uhd", "720p", "1080p", "2160p", "mv",
    )
    val MOTS_MENTION: Set<String> = MENTIONS_FORTES + setOf(
        "official", "officiel", "officielle", "music", "musical", "musicale",
        "remastered", "remaster", "remasterisé", "remasterisée", "remasterise", "remasterisee",
        "full", "in", "en",
    )

    /**
     * Mention entre parenthèses ou crochets.
     *
     * Exigée en début de groupe : « (feat. Untel) » doit survivre, c'est le nom de l'artiste.
     */
    private val MENTION = Regex(
        """\s*[(\[]\s*(?:official\s+|officiel(?:le)?\s+)?(?:(?:hd|hq|4k)\s+)?(?:music\s+|lyric\s+)?""" +
            """(?:video|vid[ée]o|audio|visuali[sz]er|lyrics?|clip|paroles|hd|hq|4k)""" +
            """(?:\s+(?:officiel(?:le)?|official|hd|hq|4k))?\s*[)\]]""",
        RegexOption.IGNORE_CASE,
    )

    private val GROUPE = Regex("""[\s\u000B\u000C]*[(\[]([^()\[\]]*)[)\]]""")
    private val MOTS = Regex("[^\\p{L}\\p{N}]+")
    /**
     * A separator and then a blank are required: "03. Titre" gives track 3, while "2Pac - Titre"
     * is left alone.
     */
    private val NUMERO_PISTE = Regex("""^\s*[0-9]{1,3}\s*[-._)]\s+""")

    /** Une numérotation complète, cas où rien d'autre ne reste. */
    private val NUMEROTATION = Regex(
        "^(?:([0-9]{1,2}|0[0-9]{2})" +
            "|([0-9]{1,2})[-._ ]([0-9]{2,3})" +
            "|(?:cd|disc|disk|disque)[-._ ]*([0-9]{1,2})(?:[-._ ]+([0-9]{1,3}))?)$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A bare head number counts only as 01 to 09 with its zero, and a non-blank must follow it, so
     * "99 Luftballons" keeps its title.
     */
    private val NUMEROTATION_TETE = Regex(
        "^(?:(0[1-9])" +
            "|([0-9]{1,2})[-.]([0-9]{2,3})" +
            "|(?:cd|disc|disk|disque)[-._ ]*([0-9]{1,2})[-._ ]+([0-9]{1,3})) +(?=[^ ])",
        RegexOption.IGNORE_CASE,
    )
    private val CHIFFRES = Regex("[0-9]+")

    /** Séparateur entouré d'espaces, signe de la structure d'un titre. */
    private val SEPARATEUR = Regex("\\s+[-–—]\\s+")

    /** Suffixe de YouTube Music sur ses canaux de morceaux. */
    private val TOPIC = Regex("\\s*[-–—]\\s*topic$", RegexOption.IGNORE_CASE)

    /** « Adele » devient « AdeleVEVO », qui n'est pas le nom de l'artiste. */
    private val VEVO = Regex("^(.*?\\S)\\s*vevo$", RegexOption.IGNORE_CASE)

    private val LETTRE_OU_CHIFFRE = Regex("[\\p{L}\\p{N}]")

    /** Valeurs qu'un moteur de lecture pose quand il ne trouve rien. On ne les garde pas pour vraies. */
    private val INCONNUS = setOf(
        "<unknown>", "unknown", "unknown artist", "inconnu", "artiste inconnu",
    )

    /** Genres qui ne disent rien du morceau. */
    val GENRES_GENERIQUES = setOf(
        "music", "musique", "musik",
        "other", "others", "autre", "autres",
        "unknown", "inconnu", "genre",
        "misc", "miscellaneous", "divers",
        "none", "default", "audio",
        "(12)", "12",
        "(255)", "255",
        // catégories YouTube
        "entertainment", "people & blogs", "film & animation", "gaming", "comedy",
        "education", "howto & style", "sports", "travel & events",
        "nonprofits & activism", "science & technology", "news & politics",
        "autos & vehicles", "pets & animals",
    )

    /**
     * Null gives "", and every run of blanks becomes one space, so comparisons with word lists and
     * file names see a single form.
     */
    private fun propre(s: String?): String =
        (s ?: "").replace(ESPACES, " ").trim(' ', '\t', '\n', '\r', '\u000B', '\u000C')

    /**
     * An eleven-character group without a sign, such as "(orchestrale)", is kept as part of the
     * title.
     */
    private fun sansId(s: String): String = ID_VIDEO.replace(s) { m ->
        if (ID_SIGNE.containsMatchIn(m.groupValues[1])) "" else m.value
    }

    fun estMention(texte: String?): Boolean {
        val mots = (texte ?: "").lowercase().split(MOTS).filter { it.isNotEmpty() }
        // Every word must be a mention word and at least one must be a strong one. "(Clip officiel
        // en HD)" goes; "(Official Music)" and "(Live in Paris)" stay. Null or wordless text is
        // not a mention.
        return mots.isNotEmpty() && mots.all { it in MOTS_MENTION } && mots.any { it in MENTIONS_FORTES }
    }

    /**
     * Mentions de la tradition YouTube.
     *
     * Un groupe entre parenthèses ou crochets est retiré quand il n'est fait que de mentions.
     * Une parenthèse portant du contenu passe, « (feat. Untel) » étant le nom de l'artiste.
     */
    private fun sansMentions(s: String?): String {
        // Each mention becomes a space, not nothing, so the words around it stay apart. propre
        // then collapses the extra blanks.
        var s1 = sansId(s ?: "").replace(MENTION, " ")
        s1 = GROUPE.replace(s1) { m -> if (estMention(m.groupValues[1])) " " else m.value }
        // Un segment entier qui n'est qu'une mention se retire, pourvu qu'il reste quelque chose.
        val parties = s1.split(SEPARATEUR)
        // Surviving segments are rejoined with a plain hyphen, so en and em dashes become "-". If
        // every segment is a mention, the text is kept whole. "Artiste - Titre - Official Video"
        // gives "Artiste - Titre".
        if (parties.size > 1) {
            val utiles = parties.filterNot(::estMention)
            if (utiles.isNotEmpty() && utiles.size < parties.size) {
                s1 = utiles.joinToString(" - ")
            }
        }
        return propre(s1)
    }

    private fun segments(s: String): List<String> =
        s.split(SEPARATEUR).map(::propre).filter { it.isNotEmpty() }

    /**
     * An empty first argument never matches, so an empty artist never removes a segment.
     */
    private fun meme(a: String, b: String): Boolean =
        a.isNotEmpty() && a.lowercase() == b.lowercase()

    /**
     * Le véritable nom de l'artiste.
     *
     * Les canaux YouTube ne publient pas toujours sous le nom de l'interprète : « Adele »
     * devient « AdeleVEVO », et YouTube Music ajoute « - Topic ».
     */
    fun artiste(tag: String?): String {
        var s = sansMentions(tag)
        // Compared after mention removal and in lower case, so "Unknown Artist" also gives "".
        if (s.lowercase() in INCONNUS) return ""
        // Une numérotation n'est pas un nom d'interprète.
        if (NUMEROTATION.matches(s)) return ""
        // On ne retire ce suffixe que s'il reste quelque chose.
        propre(TOPIC.replace(s, "")).takeIf { it.isNotEmpty() && LETTRE_OU_CHIFFRE.containsMatchIn(it) }
            ?.let { s = it }
        // The lazy group keeps everything up to the last non-blank before "vevo": "AdeleVEVO" and
        // "Adele VEVO" both give "Adele". A bare "VEVO" does not match.
        VEVO.find(s)?.let { g ->
            val nom = g.groupValues[1]
            if (LETTRE_OU_CHIFFRE.containsMatchIn(nom)) s = propre(nom)
        }
        return s
    }

    /**
     * Le véritable titre.
     *
     * Le titre porte souvent l'artiste en tête, que l'on retire.
     */
    fun titre(tag: String?, artiste: String = ""): String {
        val s = sansMentions(tag)
        val v = segments(s)
        // « Artiste - Topic - Titre » : le titre suit le segment « Topic ».
        if (v.size >= 3 && v[1].lowercase() == "topic") return v.drop(2).joinToString(" - ")
        // The given artist is cleaned the same way before comparing, so "AdeleVEVO" still removes
        // a leading "Adele" segment.
        val vu = artiste(artiste)
        // Le premier segment répète l'artiste, tel quel ou sous sa forme épurée : on le retire.
        if (v.size >= 2 && vu.isNotEmpty() && (meme(v[0], vu) || meme(artiste(v[0]), vu))) {
            return v.drop(1).joinToString(" - ")
        }
        return s
    }

    /** Retire les genres génériques. Une chaîne vide s'il n'en reste rien. */
    fun genre(tag: String?): String {
        val s = propre(tag)
        return if (s.lowercase() in GENRES_GENERIQUES) "" else s
    }

    /** Retire la numérotation d'un nom de fichier et en tire les numéros de piste ou de disque. */
    private fun numerotation(texte: String): Numerotation {
        val nums = linkedMapOf<String, String>()
        fun noter(m: MatchResult) {
            // In both numbering patterns, group 1, 3 or 5 holds the track and group 2 or 4 the
            // disc. For "CD2 07" the disc is "2" and the track is "7".
            val piste = m.groupValues[1].ifEmpty { m.groupValues[3] }.ifEmpty { m.groupValues[5] }
            val disque = m.groupValues[2].ifEmpty { m.groupValues[4] }
            // toInt drops leading zeros, so "007" is stored as "7". At most three digits are
            // captured, so the value fits. A later match overwrites an earlier one for the same
            // key.
            if (piste.isNotEmpty()) nums["piste"] = piste.toInt().toString()
            if (disque.isNotEmpty()) nums["disque"] = disque.toInt().toString()
        }

        // Underscores become spaces first, so "01_-_Titre" reads as "01 - Titre" and is split like
        // a name written with spaces.
        var s = sansId(texte).replace('_', ' ')
        // Le n° de piste en tête du nom d'abord.
        NUMERO_PISTE.find(s)?.let { m ->
            nums["piste"] = CHIFFRES.find(m.value)!!.value.toInt().toString()
            s = s.substring(m.range.last + 1)
        }
        // Un segment qui n'est qu'une numérotation se retire, sauf le dernier ; une numérotation
        // en tête de segment se retire aussi.
        val segments = segments(sansMentions(s))
        val reste = segments.mapIndexedNotNull { i, seg ->
            val orpheline = NUMEROTATION.matchEntire(seg)
            // The last segment is kept even when it is only a number, so "Artiste - 22" keeps "22"
            // as its title.
            if (orpheline != null && i < segments.size - 1) {
                noter(orpheline)
                return@mapIndexedNotNull null
            }
            val m = NUMEROTATION_TETE.find(seg)
            if (m != null) {
                noter(m)
                propre(seg.substring(m.range.last + 1))
            } else {
                seg
            }
        }
        return Numerotation(segments, reste, nums)
    }

    /** Les numéros de piste ou de disque qu'un nom de fichier porte, sans rien en retrancher. */
    fun numeros(nomFichier: String?): Map<String, String> =
        numerotation(EXTENSION.replace(nomFichier ?: "", "")).numeros

    /** Identité déduite d'un texte, sans en tirer de numéros. */
    private fun decoupe(texte: String): Pair<String, String>? {
        val n = numerotation(texte)
        // Les segments sans numérotation d'abord, puis, à défaut, les segments complets.
        return decoupeSegments(n.reste) ?: if (n.segments != n.reste) {
            decoupeSegments(n.segments)
        } else {
            null
        }
    }

    private fun decoupeSegments(seg: List<String>): Pair<String, String>? {
        if (seg.isEmpty()) return null
        // The search starts at index 1: a leading "Topic" has no segment before it to serve as the
        // artist.
        val topic = (1 until seg.size).firstOrNull { seg[it].lowercase() == "topic" }
        // Le segment qui précède « Topic » est l'artiste ; sinon, le premier segment.
        val (artisteBrut, autres) = when {
            // For "Intro - Adele - Topic - Hello" the artist is "Adele" and the rest joins to
            // "Intro - Hello".
            topic != null -> seg[topic - 1] to (seg.take(topic - 1) + seg.drop(topic + 1))
            seg.size >= 2 -> seg[0] to seg.drop(1)
            else -> "" to seg
        }
        val ar = artiste(artisteBrut)
        val ti = titre(autres.joinToString(" - "), ar)
        // Null when the title holds no letter or digit, so callers fall back to another source.
        return if (LETTRE_OU_CHIFFRE.containsMatchIn(ti)) ar to ti else null
    }

    /** Identité déduite du nom lui-même. */
    fun nom(nomFichier: String?): Pair<String, String>? {
        val sansExt = EXTENSION.replace(nomFichier ?: "", "")
        return decoupe(sansExt)
    }

    /** Le nom tel qu'un humain le lirait : « Artiste – Titre ». */
    fun libelle(nomFichier: String?): String {
        // When no title can be derived, the whole name without its extension is cleaned as an
        // artist value.
        val (ar, ti) = nom(nomFichier) ?: return artiste(EXTENSION.replace(nomFichier ?: "", ""))
        return if (ar.isNotEmpty()) "$ar – $ti" else ti
    }

    /** Retire les mentions de version, en boucle, tant qu'il reste une lettre ou un chiffre. */
    fun sansVersion(titre: String?): String {
        var s = propre(titre)
        while (true) {
            // Each round only removes text, so the loop ends. "Titre - Live (Radio Edit)" loses
            // "(Radio Edit)" and then " - Live" in one round.
            var t = VERSION_FIN.replace(s, "")
            t = VERSION_TIRET.replace(t, "")
            t = propre(t)
            // A change is refused when it would leave no letter or digit, so "(Live)" stays as it
            // is.
            if (t == s || !LETTRE_OU_CHIFFRE.containsMatchIn(t)) return s
            s = t
        }
    }

    /**
     * Le titre sans ses groupes entre parenthèses ou crochets.
     *
     * `null` s'il n'en portait pas, ou s'il ne reste ni lettre ni chiffre.
     */
    fun repliRequete(titre: String?): String? {
        // "Titre (Live) [Bonus]" gives "Titre". A title with no group gives null, because nothing
        // changed.
        val s = propre(ENCADRE.replace(titre ?: "", " "))
        if (s.isEmpty() || s == propre(titre) || !LETTRE_OU_CHIFFRE.containsMatchIn(s)) return null
        return s
    }

    /**
     * Identité canonique du morceau.
     *
     * Les métadonnées déclarées l'emportent, à une condition : leur titre était vraiment un
     * titre, et non le nom du fichier.
     */
    fun identite(artiste: String?, titre: String?, nomFichier: String = ""): Pair<String, String> {
        val fichier = EXTENSION.replace(nomFichier, "").trim()
        val ar = propre(artiste)
        val ti = propre(titre)
        val depuisNom = nomFichier.takeIf(String::isNotEmpty)?.let(::nom)

        // Un titre vide ou égal au nom du fichier n'apprend rien : le nom du fichier fait foi.
        val titreRenseigne = ti.isNotEmpty() && ti != fichier && ti != nomFichier.trim()
        if (!titreRenseigne) {
            return if (depuisNom != null) {
                val artisteBis = artiste(ar).ifEmpty { depuisNom.first }
                artisteBis to depuisNom.second
            } else {
                artiste(ar) to titre(ti, ar)
            }
        }

        // Sans artiste déclaré, le titre peut porter « Artiste - Titre » ; à défaut, le nom du
        // fichier fait office de second témoin.
        val ārtiste = artiste(ar)
        if (ārtiste.isEmpty()) {
            // Accepted only when it yields an artist, and then it leaves identite at once. With no
            // declared artist, the title "Adele - Hello" gives ("Adele", "Hello").
            decoupe(ti)?.takeIf { it.first.isNotEmpty() }?.let { return it }
            val titreLu = titre(ti, ar)
            // Le nom du fichier ne sert que s'il désigne le même titre.
            if (depuisNom != null && depuisNom.first.isNotEmpty() && memeTitre(depuisNom.second, titreLu)) {
                return depuisNom.first to titreLu
            }
        }
        return ārtiste to titre(ti, ar)
    }

    /**
     * Les deux titres désignent-ils le même morceau ?
     *
     * On compare leurs formes sans version, sans casse ni ponctuation ; l'une peut contenir l'autre.
     */
    private fun memeTitre(a: String, b: String): Boolean {
        fun cle(s: String) = s.lowercase().replace(MOTS, "")
        val ca = cle(sansVersion(a))
        val cb = cle(sansVersion(b))
        // Empty keys never match. Keys ignore case and punctuation, so "Hello!" and "hello" share
        // the key "hello".
        return ca.isNotEmpty() && cb.isNotEmpty() && (ca == cb || cb.contains(ca) || ca.contains(cb))
    }

    /**
     * Les corrections que le nettoyage propose pour ce fichier : identité, numéros manquants
     * et champs à vider.
     */
    fun propositions(
        artiste: String?,
        titre: String?,
        genre: String?,
        nomFichier: String = "",
        piste: String? = null,
        disque: String? = null,
    ): List<Proposition> {
        val (ar, ti) = identite(artiste, titre, nomFichier)
        // A value equal to the declared one after cleanup is not proposed; null leaves the tag
        // alone.
        val enPlus = if (ar.isNotEmpty() && ar != propre(artiste)) ar else null
        val titreEnPlus = if (ti.isNotEmpty() && ti != propre(titre)) ti else null

        val nums = numeros(nomFichier)
        // A number from the file name is proposed only when the declared one is blank, never over
        // it.
        val numPiste = nums["piste"]?.takeIf { propre(piste).isEmpty() }
        val numDisque = nums["disque"]?.takeIf { propre(disque).isEmpty() }

        val genrePropre = propre(genre)
        val aEffacer = buildSet {
            // Un artiste numéroté n'est pas un artiste.
            if (sansMentions(propre(artiste)).matches(NUMEROTATION)) add(ChampTag.ARTISTE)
            if (genrePropre.isNotEmpty() && genre(genrePropre).isEmpty()) add(ChampTag.GENRE)
        }

        return buildList {
            // No proposition at all when nothing would change.
            if (titreEnPlus != null || enPlus != null || numPiste != null || numDisque != null || aEffacer.isNotEmpty()) {
                add(Proposition(ID, enPlus, titreEnPlus, aEffacer, numPiste, numDisque))
            }
            // Variante du titre sans mention de version.
            if (ti.isNotEmpty()) {
                val dépouillé = sansVersion(ti)
                // This variant can be added alone, when the declared title is already clean but
                // carries a version. It keeps the same artist, numbers and fields to clear.
                if (dépouillé != ti) {
                    add(Proposition(ID_SANS_VERSION, enPlus, dépouillé, aEffacer, numPiste, numDisque))
                }
            }
        }
    }

    /** Découpage d'un nom : segments, segments sans numérotation, et numéros. */
    private class Numerotation(
        val segments: List<String>,
        val reste: List<String>,
        val numeros: Map<String, String>,
    )

    /**
     * The lookarounds require the version word to stand alone, so "(Mixtape)" is not taken for
     * "mix".
     */
    private val VERSION_FIN = Regex(
        "\\s*[(\\[][^)\\]]*" +
            "(?<![\\p{L}\\p{N}])$MOTS_VERSION(?![\\p{L}\\p{N}])[^)\\]]*[)\\]]\\s*$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * No dash may follow, so only the last dash-separated part is tested.
     */
    private val VERSION_TIRET = Regex(
        "\\s+[-–—]\\s+[^-–—]*" +
            "(?<![\\p{L}\\p{N}])$MOTS_VERSION(?![\\p{L}\\p{N}])[^-–—]*$",
        RegexOption.IGNORE_CASE,
    )
    private val ENCADRE = Regex("\\s*[(\\[][^)\\]]*[)\\]]")

    const val ID = "nettoyage"
    const val ID_SANS_VERSION = "nettoyage-sans-version"
}
