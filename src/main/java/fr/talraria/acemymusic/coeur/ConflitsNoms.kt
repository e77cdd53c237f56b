package fr.talraria.acemymusic.coeur

import fr.talraria.acemymusic.coeur.menage.DoublonsFichiers
import fr.talraria.acemymusic.coeur.menage.FicheMenage
import fr.talraria.acemymusic.coeur.menage.NiveauDoublon
import java.util.Arrays

/**
 * Résolution des conflits de nommage : pour un nom demandé déjà pris dans la destination,
 * détermine si l'occupant est un doublon (même son, même enregistrement) ou un fichier
 * distinct, et propose alors un nom libre.
 */
object ConflitsNoms {

    /** Plus grand numéro essayé pour le candidat « nom (n) ». */
    const val NUMERO_MAX: Int = 99

    /** Issues d'une résolution. */
    const val LIBRE = "libre"
    const val DISTINCT = "distinct"
    const val DOUBLON = "doublon"
    const val A_CALCULER = "a_calculer"

    /** Natures d'un doublon. */
    const val MEME_SON = "meme_son"
    const val MEME_ENREGISTREMENT = "meme_enregistrement"

    private const val DIFFERENT = "different"

    /** Libellé lisible d'une nature de doublon. */
    fun libelle(nature: String?): String = when (nature) {
        MEME_ENREGISTREMENT -> "même enregistrement"
        else -> "même son"
    }

    /**
     * Fichier présenté à la résolution : son nom, sa clé et son empreinte acoustiques, sa durée
     * et ses métadonnées.
     */
    data class Fiche(
        val nom: String,
        val cle: String? = null,
        val empreinte: IntArray? = null,
        val dureeMs: Long? = null,
        val artiste: String = "",
        val titre: String = "",
        val version: String? = null,
        val mbid: String? = null,
        val empreinteImpossible: Boolean = false,
        val sha256: String? = null,
    ) {
        /**
         * Spelled out because the data-class default would compare empreinte arrays by reference;
         * Arrays.equals compares their contents.
         */
        override fun equals(other: Any?): Boolean =
            other is Fiche && nom == other.nom && cle == other.cle &&
                Arrays.equals(empreinte, other.empreinte) && dureeMs == other.dureeMs &&
                artiste == other.artiste && titre == other.titre && version == other.version &&
                mbid == other.mbid && empreinteImpossible == other.empreinteImpossible &&
                sha256 == other.sha256

        /**
         * Hashes only nom and cle, a subset of the fields equals compares, so equal fiches always
         * get equal hashes.
         */
        override fun hashCode(): Int = nom.hashCode() * 31 + (cle?.hashCode() ?: 0)

        override fun toString(): String =
            "Fiche(nom=$nom, cle=$cle, empreinte=${Arrays.toString(empreinte)}, dureeMs=$dureeMs, " +
                "artiste=$artiste, titre=$titre, version=$version, mbid=$mbid, " +
                "empreinteImpossible=$empreinteImpossible, sha256=$sha256)"
    }

    /**
     * Issue pour un nom demandé. [nom] porte, selon l'[issue], le nom demandé libre (LIBRE),
     * le nom retenu après recherche (DISTINCT), ou le nom demandé tel quel (DOUBLON et
     * A_CALCULER, précisés par [nature] et [existant]).
     */
    data class Resultat(
        val issue: String,
        val nom: String,
        /** DISTINCT seulement : le candidat retenu (`"version"`, `"duree"`, `"mbid"`, `"numero"`). */
        val raison: String? = null,
        /** DOUBLON seulement : [MEME_SON] ou [MEME_ENREGISTREMENT]. */
        val nature: String? = null,
        /** DOUBLON et A_CALCULER : le nom du fichier déjà présent. */
        val existant: String? = null,
        /** A_CALCULER seulement : `"nouveau"` ou `"existant"` — le fichier dont l'empreinte manque. */
        val manque: String? = null,
    )

    private val ANNEE_FIN = Regex("^(.*?)(\\s\\(\\d{4}\\))$")
    // Mots qui signalent une version (remix, live, remaster…).
    private val MOTS_VERSION = Regex(
        "\\b(mix|remix|edit|version|extended|radio|club|dub|instrumental|acoustic|acoustique|" +
            "live|remaster(ed)?|rework|bootleg|vip|original|unplugged|demo|mono|stereo|" +
            "reprise|cover)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches one bracket level with no brackets inside; opening and closing may differ, as in
     * "(Live]".
     */
    private val PARENTHESES = Regex("[(\\[]([^()\\[\\]]+)[)\\]]")
    /**
     * Keeps Unicode letters, digits and underscore; every other run becomes one separator.
     */
    private val NON_MOT = Regex("[^\\p{L}\\p{N}_]+")
    private val BLANCS = Regex("[\\s\\p{Z}]+")
    private val NON_HEXA = Regex("[^0-9a-f]")

    /** Clé de comparaison des noms, insensible à la casse. */
    private fun cle(nom: String): String = nom.lowercase()

    /** Mise à plat pour comparer : minuscules, lettres et chiffres seuls, blancs réduits. */
    private fun plat(x: String?): String =
        (x ?: "").lowercase()
            .replace(NON_MOT, " ")
            .trim()
            .split(BLANCS).filter { it.isNotEmpty() }.joinToString(" ")

    /** Nom sans extension ; un point en tête ne compte pas comme extension. */
    private fun tige(nom: String): String {
        // A dot at index 0 is not an extension, so ".hidden" keeps its whole name and suffixe
        // gives "".
        val point = nom.lastIndexOf('.')
        return if (point > 0) nom.substring(0, point) else nom
    }

    /** Extension avec son point, ou vide. */
    private fun suffixe(nom: String): String {
        val point = nom.lastIndexOf('.')
        return if (point > 0) nom.substring(point) else ""
    }

    /**
     * Mention de version à ajouter au nom voulu : le champ `version`, puis les parenthèses de
     * [Fiche.titre] et du nom du fichier qui contiennent un mot de version. Renvoie la première
     * qui n'apparaît pas déjà dans le nom voulu, null s'il n'y en a pas.
     */
    fun mentionVersion(f: Fiche, voulu: String): String? {
        val tige = plat(tige(voulu))
        val candidats = buildList {
            if (f.version != null) add(f.version)
            for (texte in listOf(f.titre, tige(f.nom))) {
                for (m in PARENTHESES.findAll(texte)) {
                    val contenu = m.groupValues[1]
                    if (MOTS_VERSION.containsMatchIn(contenu)) add(contenu)
                }
            }
        }
        for (candidat in candidats) {
            // Inner blanks are collapsed, then surrounding spaces and dots trimmed: " Radio  Edit.
            // " becomes "Radio Edit".
            val mention = candidat.split(BLANCS).filter { it.isNotEmpty() }.joinToString(" ")
                .trim(' ', '.')
            if (mention.isEmpty() || plat(mention).isEmpty()) continue
            // Compared flattened and as a substring: with voulu "Song LIVE.mp3", the mention
            // "Live" is skipped.
            if (tige.contains(plat(mention))) continue  // déjà présente dans le nom
            return mention
        }
        return null
    }

    /** Durée au format « 3 min 52 » (arrondie à la seconde, secondes sur deux chiffres).
     * Null si la durée est absente ou nulle. */
    fun dureeTexte(ms: Long?): String? {
        if (ms == null || ms <= 0L) return null
        // Adding 500 before dividing rounds to the nearest second: 231_600 ms gives 232 s, shown
        // as "3 min 52"; 59_500 ms gives "1 min 00".
        val totalSecondes = ((ms + 500) / 1_000)
        val minutes = totalSecondes / 60
        val secondes = totalSecondes % 60
        return "$minutes min ${secondes.toString().padStart(2, '0')}"
    }

    /** [mention] insérée avant une année finale « (2000) » si présente, en fin de nom sinon —
     * devant l'extension dans les deux cas. */
    fun inserer(voulu: String, mention: String): String {
        val tige = tige(voulu)
        // The lazy first group leaves the space with the year, so "Titre (2001).mp3" with "(Live)"
        // becomes "Titre (Live) (2001).mp3".
        val m = ANNEE_FIN.find(tige)
        val nouveauTige = if (m != null) {
            "${m.groupValues[1]} $mention${m.groupValues[2]}"
        } else {
            "$tige $mention"
        }
        return nouveauTige + suffixe(voulu)
    }

    /**
     * Candidats de renommage dans l'ordre : **version → durée → début du MBID → numéro**
     * (de 2 à [NUMERO_MAX]). Chaque candidat est une paire `(raison, nom)`.
     */
    fun candidats(voulu: String, f: Fiche): List<Pair<String, String>> = buildList {
        val version = mentionVersion(f, voulu)
        if (version != null) add("version" to inserer(voulu, "($version)"))
        dureeTexte(f.dureeMs)?.let { add("duree" to inserer(voulu, "[$it]")) }
        // Only hex digits count: a mbid starting "3F2A-9c…" gives "[3f2a]"; with fewer than four
        // hex digits there is no mbid candidate.
        val hexa = (f.mbid ?: "").lowercase().replace(NON_HEXA, "")
        if (hexa.length >= 4) add("mbid" to inserer(voulu, "[${hexa.take(4)}]"))
        // Numbered candidates skip inserer, so the number goes right before the extension, after
        // any final year; 98 names, from 2 to 99.
        for (n in 2..NUMERO_MAX) add("numero" to "${tige(voulu)} ($n)${suffixe(voulu)}")
    }

    /** Adapte une fiche à la forme attendue par [DoublonsFichiers]. */
    private fun menage(f: Fiche): FicheMenage {
        val biblio = FicheBiblio(
            0L,
            f.nom,
            f.artiste,
            f.titre,
            dureeMs = f.dureeMs ?: 0L,
        )
        return FicheMenage(
            fiche = biblio,
            cleAudio = f.cle,
            sha256 = f.sha256,
            empreinte = f.empreinte,
        )
    }

    /**
     * Rapport entre deux fichiers : [MEME_SON] si la clé ou le sha256 sont identiques,
     * [MEME_ENREGISTREMENT] selon [DoublonsFichiers.niveau] quand les deux empreintes et durées
     * sont connues, [A_CALCULER] si une empreinte manque encore et peut être calculée,
     * `"different"` sinon.
     */
    fun comparer(f: Fiche, g: Fiche): String {
        if (f.cle != null && f.cle == g.cle) return MEME_SON
        if (f.sha256 != null && f.sha256 == g.sha256) return MEME_SON
        if (f.empreinte == null || g.empreinte == null) {
            // A missing empreinte leads to A_CALCULER only if its fiche is not marked impossible;
            // if every missing one is impossible, the files count as different.
            return if (listOf(f, g).any { it.empreinte == null && !it.empreinteImpossible }) A_CALCULER
            else DIFFERENT
        }
        // Without positive durations on both sides, empreintes alone never yield
        // MEME_ENREGISTREMENT.
        if ((f.dureeMs ?: 0L) <= 0 || (g.dureeMs ?: 0L) <= 0) return DIFFERENT
        return when (DoublonsFichiers.niveau(menage(f), menage(g))) {
            NiveauDoublon.MEME_ENREGISTREMENT -> MEME_ENREGISTREMENT
            else -> DIFFERENT
        }
    }

    /**
     * Résout [voulu] contre [occupants] (noms comparés sans tenir compte de la casse) : LIBRE
     * s'il n'est pas pris ; sinon parcourt le nom voulu puis les [candidats] : le premier nom
     * libre donne DISTINCT, un occupant de même son DOUBLON, un occupant dont l'empreinte reste
     * à calculer A_CALCULER. Si tous les candidats sont pris, DISTINCT sur le nom voulu.
     */
    fun resoudre(
        voulu: String,
        f: Fiche,
        occupants: Map<String, Fiche>,
    ): Resultat {
        // Occupants indexés par clé insensible à la casse, avec leur nom réel.
        val occupees = occupants.asSequence().associate { (k, v) -> cle(k) to (k to v) }
        if (cle(voulu) !in occupees) return Resultat(LIBRE, voulu)

        // The first pass tests the occupant of the requested name itself, so a doublon of it is
        // reported before any renaming is tried.
        for ((mention, nom) in listOf("voulu" to voulu) + candidats(voulu, f)) {
            val occupant = occupees[cle(nom)] ?: return Resultat(DISTINCT, nom, raison = mention)
            val (nomOccupant, ficheOccupant) = occupant
            when (val nature = comparer(f, ficheOccupant)) {
                // DOUBLON and A_CALCULER always carry the requested name, even when the match was
                // found on a later candidate.
                A_CALCULER -> return Resultat(
                    A_CALCULER, voulu,
                    existant = nomOccupant,
                    manque = if (f.empreinte == null && !f.empreinteImpossible) "nouveau"
                    else "existant",
                )
                MEME_SON, MEME_ENREGISTREMENT -> return Resultat(
                    DOUBLON, voulu, nature = nature, existant = nomOccupant,
                )
                else -> Unit // fichier différent : candidat suivant
            }
        }
        return Resultat(DISTINCT, voulu, raison = "numero")
    }

    /**
     * Résout les demandes dans l'ordre reçu ; chaque nom attribué (LIBRE ou DISTINCT) devient
     * occupé pour les demandes suivantes. Renvoie une résolution par demande.
     */
    fun resoudreLot(
        demandes: List<Pair<String, Fiche>>,
        occupants: Map<String, Fiche>,
    ): List<Resultat> {
        val promis = occupants.toMutableMap()
        return demandes.map { (voulu, f) ->
            val resultat = resoudre(voulu, f, promis)
            if (resultat.issue == LIBRE || resultat.issue == DISTINCT) {
                // Keyed by the name as returned; resoudre lowercases keys, so a later request
                // differing only by case still sees it as taken.
                promis[resultat.nom] = f
            }
            resultat
        }
    }
}
