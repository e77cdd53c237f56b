package fr.talraria.acemymusic.coeur

import java.util.Locale
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Note technique : lecture PURE d'un texte déjà obtenu. Défensive : une entrée malformée donne null.
 *  La note technique mesure la qualité TECHNIQUE du flux que l'app reçoit ; ce n'est pas un classement
 *  des stations. */
object NoteTechnique {
    /** Chemin de l'API note technique : `{base}/api/v1/note.php?id=…`. */
    const val CHEMIN = "/api/v1/note.php"

    /**
     * Keys are the only reserve codes accepted from the response. Values are the text shown to the
     * user.
     */
    val RESERVES = mapOf(
        "accroche_non_verifiee" to "A non attribuée : publicité d'accroche non vérifiée",
        "completude_insuffisante" to "A non attribuée : trop peu de points connus",
    )
    /**
     * A letter outside this set is read as null, so the colour falls back to grey.
     */
    private val LETTRES = setOf("A", "B", "C", "D", "E")  // cote fermée du barème
    private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    /** Couleur ARGB associée à une lettre ; gris pour une lettre inconnue ou absente. */
    fun couleur(lettre: String?): Long = when (lettre) {
        "A" -> 0xFF1E6B35
        "B" -> 0xFF3D6B12
        "C" -> 0xFF7A5A00
        "D" -> 0xFFA0480F
        "E" -> 0xFFA1262B
        else -> 0xFF5D6670
    }

    /**
     * The station is encoded so its characters cannot alter the query string.
     */
    fun url(base: String, station: String) =
        "$base$CHEMIN?id=${UrlOutils.encoder(station)}"

    private fun note100(o: JsonObject?, k: String): Int? {
        // Quoted values and JSON null are refused, so "64" sent as a string does not count as a
        // note.
        val d = (o?.get(k) as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content
            ?.toDoubleOrNull() ?: return null
        // Only whole numbers from 0 to 100 are kept: 64.0 gives 64, while 64.5, -1 or 101 give
        // null.
        return if (d in 0.0..100.0 && d == floor(d)) d.toInt() else null
    }
    private fun nombre(o: JsonObject?, k: String) =
        (o?.get(k) as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content?.toDoubleOrNull()
    private fun chaine(o: JsonObject?, k: String) =
        (o?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Carte note compacte : globale, lettre si connue, sous-notes, date, complétude, réserve si tolérée. */
    fun lireCompacte(e: Any?): NoteStation? {
        val o = e as? JsonObject ?: return null
        val sous = o["sous"] as? JsonObject
        val n = NoteStation(
            globale = note100(o, "globale"),
            lettre = chaine(o, "lettre")?.takeIf { it in LETTRES },
            format = note100(sous, "format"), infos = note100(sous, "infos"),
            transparence = note100(sous, "transparence"),
            le = chaine(o, "le")?.takeIf { it.matches(DATE) },
            complet = note100(o, "complet"),
        )
        // Seule la lettre B avec une note globale tolère une réserve connue : sinon on l'ignore (le rendu
        // ne dépend jamais d'une mention introuvable).
        val reserve = chaine(o, "reserve")?.takeIf {
            // A reserve survives only if it is a known key in RESERVES, the letter is B and a
            // global note exists. Otherwise it is dropped.
            it in RESERVES && n.lettre == "B" && n.globale != null
        }
        return n.copy(reserve = reserve)
    }

    /** Détail complet d'une réponse note.php ; null si la forme est malformée (station absente). */
    fun lireDetail(texte: String): DetailNote? {
        val o = analyser(texte)?.objet() ?: return null
        // Without a string station the whole response is rejected. Bad axes or criteria are only
        // dropped one by one.
        val station = chaine(o, "station") ?: return null
        val axes = (o["axes"] as? JsonArray).orEmpty().mapNotNull { el ->
            val a = el as? JsonObject ?: return@mapNotNull null
            // An axis without a string id is skipped, and a missing title becomes empty.
            AxeNote(chaine(a, "id") ?: return@mapNotNull null, chaine(a, "titre").orEmpty(),
                nombre(a, "poids")?.toInt(), nombre(a, "points"),
                nombre(a, "connus")?.toInt(), note100(a, "note"))
        }
        val criteres = (o["criteres"] as? JsonArray).orEmpty().mapNotNull { el ->
            val c = el as? JsonObject ?: return@mapNotNull null
            CritereNote(chaine(c, "id") ?: return@mapNotNull null, chaine(c, "axe").orEmpty(),
                chaine(c, "titre").orEmpty(), chaine(c, "etat").orEmpty(),
                chaine(c, "constat"), nombre(c, "points"), nombre(c, "max"), chaine(c, "regle"))
        }
        val bareme = chaine(o, "bareme")
        // `signaler` is kept only as a mailto: link of at most 2000 characters.
        return DetailNote(
            station = station, bareme = bareme, note = lireCompacte(o["note"]),
            mesureLe = chaine(o, "mesure_le"), etatMesure = chaine(o, "etat_mesure"),
            axes = axes, criteres = criteres,
            methode = Adresses.httpsPublique(chaine(o, "methode")),
            signaler = chaine(o, "signaler")
                ?.takeIf { it.startsWith("mailto:") && it.length <= 2000 },
        )
    }

    /** Description lisible de la note (« Note technique B : 64 sur 100, mesurée le …, réserve … »). */
    fun description(n: NoteStation): String {
        val lettre = n.lettre ?: "inconnue"
        val note = if (n.globale == null) "" else " : ${n.globale} sur 100"
        // Assumes `le` has three dash-separated parts, which lireCompacte guarantees through DATE.
        // Year-month-day is rewritten as day/month/year.
        val date = n.le?.let { it.split("-").let { p -> "${p[2]}/${p[1]}/${p[0]}" } }
            ?.let { ", mesurée le $it" } ?: ""
        val res = reserve(n)?.let { " ($it)" } ?: ""
        return "Note technique $lettre$note$date$res"
    }

    /**
     * Null for a null station, no reserve, or an unknown code.
     */
    fun reserve(n: NoteStation?): String? = n?.reserve?.let { RESERVES[it] }

    /** Libellé des points d'un critère : « 100 / 100 », « 6,7 / 25 », « non mesuré »… */
    fun points(c: CritereNote): String {
        when (c.etat) {
            "non_mesure" -> return "non mesuré"
            "sans_objet" -> return "sans objet"
            "indicatif" -> return "indicatif"
        }
        // With points 6.6667 and max 25 this gives "6,7 / 25". If both are missing, the raw etat
        // is shown, possibly empty.
        val bouts = listOf(c.points?.nombreCourt(), c.max?.nombreCourt()).mapNotNull { it }
        return bouts.joinToString(" / ").ifEmpty { c.etat }
    }
    /**
     * Whole values print without decimals. Others print with one decimal and a French comma.
     */
    private fun Double.nombreCourt() =
        if (this == floor(this)) toLong().toString() else "%.1f".format(Locale.FRANCE, this)

    /** Libellé clair de etat_mesure ; une valeur inconnue est rendue telle quelle. */
    fun etatMesure(e: String?) = when (e) {
        "ok" -> "mesure faite"
        "protege" -> "flux protégé (rien n'est contourné, la mesure ne compte pas)"
        "refuse" -> "destination non publique"
        "injoignable" -> "flux injoignable"
        "geobloque" -> "flux géobloqué"
        "non_audio" -> "le flux n'est pas de l'audio"
        else -> e
    }
}
