package fr.talraria.acemymusic.coeur

/**
 * Sépare le **vrai nom du morceau** de son **type de version** dans un titre.
 *
 * Pure (aucun Android, testable hors appareil).
 */
object VersionTitre {

    /**
     * Décomposition d'un titre : le vrai [base] (sans suffixe de version), le [version] brut
     * trouvé (ou `null` = original) et sa [famille] normalisée (voir [analyser]).
     */
    data class Analyse(val base: String, val version: String?, val famille: String?)

    // Familles de version.
    const val ORIGINALE = "originale"
    const val LIVE = "live"
    const val REMIX = "remix"
    const val RADIO = "radio"        // radio edit / single edit
    const val LONGUE = "longue"      // extended / club / maxi
    const val ACOUSTIQUE = "acoustique"
    const val INSTRUMENTALE = "instrumentale"
    const val AUTRE = "autre"        // autre version donnée mais non reconnue

    private val OPTION_CASSE_IGNOREE = RegexOption.IGNORE_CASE

    private val SEGMENT = Regex("")

    private val SUFFIXE = Regex("")

    // Mots sans valeur de dédoublonnage (presse, étiquettes d'enregistrement, artistes invités) :
    // un segment qui en contient est retiré du nom sans compter comme version.
    private val NEUTRE = Regex(
        "^(feat\\.?|ft\\.?|featuring|with|avec)[\\s\\p{Z}]|\\bremaster(ed)?\\b|\\bremasteris|" +
            "\\bmono\\b|\\bstereo\\b|\\bexplicit\\b|\\bclean\\b|\\bofficial\\b|\\bofficiel(le)?\\b|" +
            "\\bclip\\b|\\bvideo\\b|\\bvidéo\\b|\\blyrics?\\b|\\bparoles\\b|\\baudio\\b|" +
            "\\bvisuali[sz]er\\b|\\bhd\\b|\\b4k\\b|\\balbum version\\b|\\bversion album\\b|" +
            "\\bbonus\\b|\\bsped\\b|\\bslowed\\b|\\breverb\\b|\\bnightcore\\b|\\b8d\\b|\\bkaraok",
        OPTION_CASSE_IGNOREE,
    );

    // Familles de version ; l'ordre des vérifications porte la priorité (par exemple
    // « live remix » → live).
    private val LIVE_R = Regex(
        "\\blive\\b|\\ben direct\\b|\\ben concert\\b|\\bunplugged\\b|\\bsession\\b",
        OPTION_CASSE_IGNOREE,
    )
    private val REMIX_R = Regex(
        "\\bremix(es|ed)?\\b|\\bremixe\\b|\\brmx\\b|\\brework\\b|\\bbootleg\\b|\\bvip\\b|\\bflip\\b",
        OPTION_CASSE_IGNOREE,
    )
    private val RADIO_R = Regex(
        "\\bradio\\b|\\bsingle (version|edit|mix)\\b|\\bedit\\b|\\bshort (version|edit)\\b",
        OPTION_CASSE_IGNOREE,
    )
    private val ORIGINALE_R = Regex("\\boriginal\\b|\\boriginale\\b", OPTION_CASSE_IGNOREE)
    private val LONGUE_R = Regex(
        "\\bextended\\b|\\bclub (mix|version)\\b|\\b12[\"″]|\\b12 ?inch\\b|\\bmaxi\\b|" +
            "\\blong (version|mix)\\b|\\bfull (version|length)\\b",
        OPTION_CASSE_IGNOREE,
    )
    private val ACOUSTIQUE_R = Regex("\\bacoustic\\b|\\bacoustique\\b", OPTION_CASSE_IGNOREE)
    private val INSTRUMENTALE_R = Regex("\\binstrumental\\b|\\binstrumentale\\b", OPTION_CASSE_IGNOREE)

    // Type de version donné mais non reconnu par les familles précédentes.
    private val AUTRE_R = Regex("\\bmix\\b|\\bversion\\b|\\bdub\\b", OPTION_CASSE_IGNOREE)

    // Un « mix » qualifié (autre que « mix » seul) compte comme [REMIX].
    private val MIX_R = Regex("\\bmix\\b", OPTION_CASSE_IGNOREE)

    private val ESPACES = Regex("")

    /**
     * Famille normalisée d'un segment reconnu comme version, ou `null` (non reconnu). Les
     * familles sont essayées dans l'ordre ; la première qui correspond l'emporte.
     */
    fun famille(segment: String): String? = when {
        LIVE_R.containsMatchIn(segment) -> LIVE
        REMIX_R.containsMatchIn(segment) -> REMIX
        INSTRUMENTALE_R.containsMatchIn(segment) -> INSTRUMENTALE
        ACOUSTIQUE_R.containsMatchIn(segment) -> ACOUSTIQUE
        LONGUE_R.containsMatchIn(segment) -> LONGUE
        RADIO_R.containsMatchIn(segment) -> RADIO
        ORIGINALE_R.containsMatchIn(segment) -> ORIGINALE
        AUTRE_R.containsMatchIn(segment) ->
            if (!MIX_R.containsMatchIn(segment) || segment.trim().equals("mix", ignoreCase = true)) AUTRE else REMIX
        else -> null
    }

    /**
     * Sépare [titre] en son vrai nom et sa version (la première reconnue). [version] est le
     * segment brut, `null` s'il n'y en a pas.
     */
    fun analyser(titre: String): Analyse {
        var reste = titre.trim()
        var version: String? = null
        var familleTrouvee: String? = null
        // Segment reconnu comme version (première qui gagne) : son texte et sa famille ; [false] si
        // le segment n'est ni une version ni neutre → le garder dans le nom.
        fun noter(segmentNote: String): Boolean {
            val t = segmentNote.trim()
            if (t.isEmpty()) return true
            val fam = famille(t)
            return when {
                fam != null -> {
                    if (version == null) {
                        version = t; familleTrouvee = fam
                    }
                    true
                }
                NEUTRE.containsMatchIn(t) -> true
                else -> false
            }
        }
        // Le suffixe est examiné avant les segments : sa version passe donc en premier.
        SUFFIXE.find(reste)?.let { caudale ->
            if (noter(caudale.groupValues[1])) reste = reste.substring(0, caudale.range.first)
        }
        val corps = StringBuilder()
        var fin = 0
        SEGMENT.findAll(reste).forEach { m ->
            corps.append(reste, fin, m.range.first)
            if (!noter(m.groupValues[1])) corps.append(m.value) // non reconnu : conservé
            fin = m.range.last + 1
        }
        corps.append(reste.substring(fin))
        val base = corps.toString().split(ESPACES).filter { it.isNotEmpty() }.joinToString(" ")
            .ifEmpty { titre.trim() }
        return Analyse(base, version, familleTrouvee)
    }

    /**
     * Vrai si deux familles **désignent la même version** : familles égales, deux familles
     * [COURANTES], ou `null` face à [ORIGINALE].
     */
    fun compatibles(a: String?, b: String?): Boolean =
        a == b || (a in COURANTES && b in COURANTES) ||
            (a == null && b == ORIGINALE) || (a == ORIGINALE && b == null)

    // Familles tenues pour interchangeables par [compatibles].
    private val COURANTES = setOf(null, RADIO)
}
