package fr.talraria.acemymusic.coeur

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Historique « Ma Radio » : **statistiques** et **export CSV pur** (aucun
 * Android) calculés sur les [DiffusionHistorique].
 *
 * - Les « plus diffusés » sont les titres les plus écoutés de l'historique.
 * - Les « moins diffusés » partent de la médiathèque ([pistes]) quand elle est fournie :
 *   - **avec pistes** (médiathèque non vide) : seules les pistes de la médiathèque sont classées,
 *     celles jamais écoutées comptant `fois` = 0 ;
 *   - **sans pistes** : repli sur les titres **réellement écoutés**, le moins écouté en tête.
 * - CSV **RFC 4180** (champs avec virgule/guillemet/saut encadrés, guillemets doublés, fins
 *   de ligne `\n`), neutralisé contre l'injection de formule tableur (préfixe `'` devant
 *   `= + - @ <TAB>` sur les champs texte).
 */
object HistoriqueMaRadioStats {

    /** En-tête CSV, dans l'ordre des colonnes des lignes (voir [exporterCsv]). */
    const val ENTETE = "debut,fin,ecoute_s,issue,passe,entier,origine,artiste,titre,album,fichier"

    /** Fenêtre de statistiques **par défaut (1 an)**, en jours. */
    const val JOURS_DEFAUT = 365

    /** Plage de jours réglable : **semaine → 10 ans**. */
    const val JOURS_MIN = 7
    const val JOURS_MAX = 3650

    /** Borne un nombre de jours dans [[JOURS_MIN], [JOURS_MAX]]. */
    fun bornerJours(j: Int): Int = j.coerceIn(JOURS_MIN, JOURS_MAX)

    /** Écoutes agrégées d'un titre : nombre d'écoutes, écoutes passées et dernière écoute (secondes epoch). */
    data class Compte(
        val artiste: String, val titre: String,
        val fois: Int, val passes: Int, val dernier: Long,
    )

    /**
     * Classements et totaux de l'historique :
     * - [plus] : les titres les **plus** écoutés (départage dernière écoute ↓, puis titre).
     * - [moins] : les titres les **moins** écoutés (départage dernière écoute ↑, puis titre).
     * - [titres] : nombre de titres distincts, [ecoutes] : nombre d'écoutes, [passes] : écoutes passées,
     *   [dureeS] : durée d'écoute cumulée en secondes.
     */
    data class Stats(
        val plus: List<Compte>,
        val moins: List<Compte>,
        val titres: Int,
        val ecoutes: Int,
        val passes: Int,
        val dureeS: Long,
    )

    /**
     * Both lists are capped at n, and a negative n makes take throw. A library track only reaches
     * the "least played" list through pistes.
     */
    fun statistiques(
        entrees: List<DiffusionHistorique>,
        pistes: List<Pair<String, String>>? = null,
        n: Int = 10,
    ): Stats {
        // Agrégation par clé de titre : `fois` = écoutes, `passes` = écoutes passées et la dernière
        // écoute retient le max, peu importe l'ordre des entrées.
        val compte = LinkedHashMap<String, Compte>()
        for (e in entrees) {
            // Entries whose keys match are merged. The artist and title spelling kept is the one
            // from the first such entry seen.
            val cle = RotationEquitable.cleTitre(e.artiste, e.titre)
            val c = compte[cle] ?: Compte(e.artiste, e.titre, 0, 0, 0L)
            compte[cle] = c.copy(
                fois = c.fois + 1,
                passes = c.passes + (if (e.passe) 1 else 0),
                dernier = maxOf(c.dernier, e.debut),
            )
        }
        // Les pistes de la médiathèque jamais écoutées s'ajoutent avec `fois` = 0.
        val deposees = LinkedHashMap(compte)
        // These are the library keys. When pistes is given, they alone decide which titles can
        // appear among the least played.
        val pistesFenetre = HashSet<String>()
        for ((a, t) in pistes ?: emptyList()) {
            val cle = RotationEquitable.cleTitre(a, t)
            pistesFenetre += cle
            // getOrPut keeps the real counts of tracks already played. Unplayed tracks get fois 0
            // and dernier 0, so they sort ahead of every played track.
            deposees.getOrPut(cle) { Compte(a, t, 0, 0, 0L) }
        }
        // Sans médiathèque (`pistes` vide) → repli sur les « moins diffusés » RÉELLEMENT écoutés.
        // Avec médiathèque → uniquement les pistes de la médiathèque.
        val moins = (if (pistes.isNullOrEmpty()) {
            // With no library, nothing was added, so this holds only titles actually played.
            deposees
        } else {
            // Titles that were played but are missing from the library are left out of the least
            // played.
            deposees.filterKeys { it in pistesFenetre }
        }).values
            .sortedWith(compareBy({ it.fois }, { it.dernier }, { it.titre.lowercase() }))
            .take(n)
        val passes = entrees.count { it.passe }
        // Durée d'écoute : une écoute sans durée connue compte pour 0 s.
        val duree = entrees.sumOf { it.ecoute ?: 0.0 }.toLong()
        // Only played titles are ranked here, so a track with fois 0 never appears among the most
        // played.
        return Stats(
            plus = compte.values.sortedWith(compareBy({ -it.fois }, { -it.dernier }, { it.titre.lowercase() })).take(n),
            moins = moins,
            titres = compte.size, ecoutes = entrees.size, passes = passes, dureeS = duree,
        )
    }

    private val JOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Neutralise une cellule contre l'injection de formule tableur : préfixe `'` si elle commence
     *  par `= + - @` ou une tabulation. */
    fun cellule(v: String?): String {
        val valeur = v.orEmpty()
        // Null gives an empty cell. For example, "-3" becomes "'-3".
        return if (valeur.isNotEmpty() && valeur[0] in "=+-@\t") "'$valeur" else valeur
    }

    /** Champ CSV RFC 4180 : encadré de guillemets (doublés) s'il contient virgule, guillemet ou fin de ligne. */
    private fun csv(v: String): String =
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v

    /** Horodatage local `yyyy-MM-dd HH:mm:ss`, vide si absent. */
    private fun heure(zone: ZoneId, s: Long?): String =
        s?.let { Instant.ofEpochSecond(it).atZone(zone).format(HEURE) } ?: ""

    /**
     * Export CSV (RFC 4180) de [entrees] : une ligne par écoute, dans l'ordre chronologique.
     * Les champs texte sont neutralisés ([cellule]) ; les horodatages en heure locale, vides si
     * absents. `\n` en fin de chaque ligne.
     */
    fun exporterCsv(entrees: List<DiffusionHistorique>, zone: ZoneId = ZoneId.systemDefault()): String = buildString {
        append(ENTETE).append('\n')
        // The sort is stable, so entries with the same debut keep their input order.
        for (e in entrees.sortedBy { it.debut }) {
            val champs = listOf(
                heure(zone, e.debut), heure(zone, e.fin), e.ecoute?.toString() ?: "", e.issue,
                if (e.passe) "oui" else "non", if (e.entier) "oui" else "non", e.origine,
                cellule(e.artiste), cellule(e.titre), cellule(e.album), cellule(e.fichier),
            )
            // Quoting runs after neutralising, so a field like "=a,b" is written as "'=a,b" inside
            // quotes.
            append(champs.joinToString(",") { csv(it) }).append('\n')
        }
    }

    /** Nom du fichier exporté. Avec [jour] : `ma-radio-historique-AAAA-MM-JJ.csv` ; sans : tout l'historique. */
    fun nomExport(jour: LocalDate?): String =
        "ma-radio-historique" + (jour?.let { "-" + it.format(JOUR).toString() } ?: "") + ".csv"

    /**
     * The day depends on zone, so the same instant can fall on different dates in different zones.
     */
    fun jourDe(debut: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochSecond(debut).atZone(zone).toLocalDate()

    /** Jours présents dans l'historique, du plus récent, avec le **nombre d'écoutes** par jour. */
    fun jours(entrees: List<DiffusionHistorique>, zone: ZoneId = ZoneId.systemDefault()): List<Pair<LocalDate, Int>> =
        entrees.groupingBy { jourDe(it.debut, zone) }.eachCount().toList().sortedByDescending { it.first }

    /** Écoutes du [jour] choisi (toutes si null), **la plus récente en tête**. */
    fun duJour(entrees: List<DiffusionHistorique>, jour: LocalDate?, zone: ZoneId = ZoneId.systemDefault()): List<DiffusionHistorique> =
        entrees.filter { if (jour == null) true else jourDe(it.debut, zone) == jour }.sortedByDescending { it.debut }
}
