package fr.talraria.acemymusic.coeur

/**
 * Nettoyage artiste/titre commun aux flux radio.
 *
 * Les metas autonomes (jingles, transitions, flux techniques) sortent `null` :
 * elles ne donnent pas de cle de titre exploitable.
 */
object NettoyageCommun {

    /** Bord de mot commun a tous les motifs. */
    private const val DEBUT = "(?<![\\p{L}\\p{N}])"
    /**
     * Lookaround bounds consume nothing and count letters and digits of any script, so "jingles"
     * matches but "jinglebox" does not.
     */
    private const val FIN = "(?![\\p{L}\\p{N}])"

    /** Version de la logique de nettoyage/classification. */
    const val VERSION = 3

    /**
     * Forme minimale : remplacer tout blanc (espaces, tabs, sauts de ligne) par une
     * espace unique.
     */
    private val ESPACES = Regex("[ \\t\\r\\n]+")

    /** "15 heures de mix" : marqueur technique des flux hotmix. */
    private val MIX = Regex("^\\d+\\s+heures?\\s+de\\s+mix$", RegexOption.IGNORE_CASE)

    /** Meta = adresse seule ("https://radio.example/", "www.radio.example") : pas un morceau. */
    private val ADRESSE_SEULE = Regex("^(https?://\\S+|www\\.\\S+)$", RegexOption.IGNORE_CASE)

    /**
     * Une adresse en FIN de meta : retiree, le prefixe redevient le titre propre.
     */
    private val ADRESSE_FIN = Regex("\\s+(https?://\\S+|www\\.\\S+)$", RegexOption.IGNORE_CASE)

    /**
     * Precision de clip entre parentheses ou crochets ("(official music video)",
     * "[lyrics]", "(clip officiel)") : retiree du titre.
     */
    private val CLIP = Regex(
        "\\s*[(\\[]\\s*(official music video|official lyric video|official video|official audio|lyric video|lyrics|lyric|clip officiel|audio officiel|vidéo officielle)\\s*[)\\]]",
        RegexOption.IGNORE_CASE,
    )

    /** Au moins une lettre ou un chiffre. */
    private val LETTRE_OU_CHIFFRE = Regex("[\\p{L}\\p{N}]")

    private fun espaces(s: String) = s.replace(ESPACES, " ").trim()

    /**
     * Nettoyage leger : blancs normalises, adresse collee a la fin et precision de
     * clip retirees (vide si tout n'etait qu'une adresse).
     */
    private fun commun(s: String): String {
        val sep = espaces(s)
        // The end address is cut before clip tags. It needs leading whitespace, so a meta that is
        // only an address survives here and is emptied on the next line. Tags become a space, so
        // "a(lyrics)b" gives "a b".
        val sans = espaces(CLIP.replace(ADRESSE_FIN.replace(sep, ""), " "))
        return if (ADRESSE_SEULE.matches(sans)) "" else sans
    }

    /**
     * Nettoyage radio generique. null = meta autonome (sans cle exploitable).
     * Un artiste sans lettre ni chiffre devient vide.
     */
    fun nettoyer(artiste: String, titre: String, station: String, nom: String = ""): Pair<String, String>? {
        var a = espaces(artiste)
        var t = espaces(titre)
        // Flux hotmix : titre au format "morceau||x||statut". Un statut present,
        // non vide et different de "S" signale que ce n'est pas un morceau.
        if (station.startsWith("ind-hotmix-")) {
            if (t.contains("||")) {
                // split always yields at least p[0]. A title with a single "||" has no third part,
                // so no status, and is kept.
                val p = t.split("||").map { espaces(it) }
                val statut = p.getOrNull(2)
                // Parts are whitespace-normalised first, so " S " counts as "S".
                if (statut != null && statut.isNotEmpty() && statut != "S") return null
                t = p[0]
            }
            if (a.contains("||")) a = espaces(a.substringBefore("||"))
            // Tested on the part before "||", after the status split.
            if (MIX.matches(t)) return null // marqueur technique, jamais un morceau
        }
        var sa = commun(a)
        var st = commun(t)
        // Titre sans lettre ni chiffre, ou sweeper en tete d'un des deux champs : pas un morceau.
        if (!LETTRE_OU_CHIFFRE.containsMatchIn(st) || SWEEPER.containsMatchIn(st) || SWEEPER.containsMatchIn(sa)) return null
        val na = Nettoyage.sansTopic(sa)
        // An artist with no letter or digit becomes "" instead of rejecting the pair.
        val artOk = na.takeIf { LETTRE_OU_CHIFFRE.containsMatchIn(it) } ?: ""
        // Runs only with a station id, on the already cleaned values.
        if (station.isNotEmpty() && technique(artOk, st, nom)) return null
        return artOk to st
    }

    /** "sweeper" (intermede de station) en tete de l'artiste ou du titre. */
    private val SWEEPER = Regex("^sweeper\\b", RegexOption.IGNORE_CASE)

    private fun bas(s: String) = s.lowercase()
    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

    /** Texte "tassé" (minuscules, alphanumérique seul, accents conservés : "FIP" -> "fip"). */
    internal fun tasse(s: String) = NON_ALNUM.replace(bas(s), "")

    /** Dérive la (marque tassée complète, 2 premiers mots tassés, premier mot) du nom de la station. */
    private fun marques(nom: String): Triple<String, String, String> {
        // "Radio Lune Bleue" gives marque "radiolunebleue", deux "radiolune", premier "" ("radio"
        // is generic).
        val mots = bas(nom).split(NON_ALNUM).filter { it.isNotEmpty() }
        val marque = mots.joinToString("")
        val deux = if (mots.size >= 2) mots[0] + mots[1] else ""
        val premier = mots.firstOrNull()
            ?.takeIf { it.length >= 6 && it !in GENERIQUES } ?: ""
        // Minimum lengths stop short brands matching inside unrelated titles through contains().
        // An empty value disables that test.
        return Triple(if (marque.length >= 4) marque else "", if (deux.length >= 5) deux else "", premier)
    }

    // Texte DÉJÀ minusculé (les mots-clés sont en minuscules).
    private fun net(b: String) = b.contains(NET) && !b.contains(NET_SAUF)

    /** Titre en forme de code : sans espace, avec underscore, ou au moins deux tirets et un chiffre. */
    private fun code(t: String): Boolean {
        // Example: "ID_03" and "a-b-3" are codes, "a-b" and "mix 1-2-3" are not.
        if (' ' in t) return false
        if ('_' in t) return true
        if (t.count { it == '-' } < 2) return false
        return t.any { it in '0'..'9' }
    }

    /** Piste technique (jingle, habillage, flux interne...) : vrai -> pas un morceau. */
    fun technique(artiste: String, titre: String, nom: String = ""): Boolean {
        val a = espaces(artiste); val t = espaces(titre)
        val ba = bas(a); val bt = bas(t)
        // Checked before any brand test. Both patterns are anchored at the start, so "jingle
        // bells" stays a song.
        if (net(bt) || net(ba)) return true
        val (marque, deux, premier) = marques(nom)
        val tT = tasse(t)
        // (1) artiste = marque de la station.
        val aT = tasse(a)
        // Compared in tassé form, so "Radio Lune Bleue" matches "radio-lune bleue!".
        if (aT.isNotEmpty() && aT == marque) return true
        // (2) artiste renseigné, distinct du titre, de la marque et des textes vides.
        if (aT.isNotEmpty() && aT != tT && aT != marque && aT != deux && aT !in TEXTES_VIDES) {
            // marque contenant "radio" reprise dans le titre.
            for (m in listOf(marque, deux)) {
                // Only brands containing "radio" are searched in the title here.
                if (m.isNotEmpty() && m.contains("radio") && tT.contains(m)) return true
            }
            // "<…> sur <cible>" où la cible commence par la marque de la station.
            for (x in listOf(ba, bt)) {
                val sur = SUR.find(x) ?: continue
                // The target is tassé before the prefix test: "sur Radio Lune !" gives
                // "radiolune".
                val cible = tasse(sur.groupValues[1])
                if (listOf(marque, deux).any { it.isNotEmpty() && cible.startsWith(it) }) return true
            }
            // titre mêlant "radio" et un mot d'habillage.
            return RADIO.containsMatchIn(bt) && HABILLAGE_MOT.containsMatchIn(bt)
        }
        // (3) artiste vide ou non distinctif : jugement sur le titre seul.
        if (tT.isEmpty()) return false
        // Reached only without a distinctive artist. A real artist with the title "Intro" takes
        // branch (2) instead.
        if (AMBIGU.containsMatchIn(bt) || tT in TEXTES_VIDES || code(t)) return true
        // premier is used only here, when the title is judged alone.
        return listOf(marque, deux, premier).any { it.isNotEmpty() && tT.contains(it) }
    }

    // Mots-clés en MINUSCULES : le texte testé (`bt`/`ba`) est déjà bas().
    private val NET = Regex(
        "^(?:racro|raccords?|comblages?|swe[ae]pers?|promos?|jingles?|" +
            "vous [eé]coutez|you're listening|adinject|[0-9]+_web)${FIN}"
    )
    // exceptions à NET : titres réels commençant par « jingle ».
    private val NET_SAUF = Regex("^jingle (?:bells?|jangle|jingle|all the way)${FIN}")
    // Vocabulaire ambigu d'habillage radio, en tête du titre.
    private val AMBIGU = Regex(
        "^(?:liners?|habillages?|virgules?|idents?|id|intro|outro|flash|m[eé]t[eé]o|infos?|journal|stations?|pubs?|" +
            "publicit[eé]s?|spots?|annonces?|teasers?|bande[ -]annonce|[eé]missions?|chroniques?|top horaire|" +
            "bumpers?|transitions?)${FIN}"
    )
    // Mot « radio » isolé.
    private val RADIO = Regex("${DEBUT}radio${FIN}")
    // Mots d'habillage isolés.
    private val HABILLAGE_MOT = Regex("${DEBUT}(?:intro|outro|jingle|liner|id|ident|habillage|promo|sweeper|virgule)${FIN}")
    // « sur <cible> » : la cible est capturée jusqu'à la fin.
    private val SUR = Regex("${DEBUT}sur (.+)$")

    /**
     * Entries are tassé forms, compared with tasse() output: "Unknown Artist" gives
     * "unknownartist".
     */
    private val TEXTES_VIDES = setOf(
        "djonline", "autodj", "autodjemptyplaylist", "emptyplaylist", "commercialbreak",
        "variousartists", "variousartist", "unknown", "unknownartist", "untitled",
        "sanstitre", "notitle", "inconnu", "artisteinconnu", "titreinconnu", "nowplaying",
        "advert", "advertisement",
    )

    // Mots génériques, partagés entre stations : jamais retenus comme premier mot de marque.
    private val GENERIQUES = setOf(
        "radio", "webradio", "musique", "music", "classic", "classique", "dance", "hits", "club", "france",
    )
}
