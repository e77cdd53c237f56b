package fr.talraria.acemymusic.coeur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Mise en forme de la liste des titres aimés.
 *
 * Elle produit deux formats à partager : un texte lisible directement dans le corps d'un
 * courriel, et un CSV joint pour réutilisation.
 */
object ExportAimes {
    const val SUJET = "Mes titres aimés — acé webradio"

    // Locale FR explicite, indépendante de la locale par défaut.
    private val DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

    /**
     * `le` is in epoch seconds, not milliseconds.
     */
    private fun date(le: Long, zone: ZoneId): String =
        Instant.ofEpochSecond(le).atZone(zone).format(DATE)

    /** Valeur CSV par quotage RFC 4180 : on quote (et on double les `"`) dès qu'un caractère
     *  sensible est présent. Les champs à risque de formule tableur reçoivent un préfixe neutre. */
    fun champ(v: String): String {
        // A leading =, +, -, @, tab or CR gets a `'` prefix so a spreadsheet does not read the
        // cell as a formula: "=1+1" becomes "'=1+1".
        val sur =
            if (v.isNotEmpty() && v[0] in "=+-@\t\r") {
                "'$v"
            } else {
                v
            }
        // Quoting applies to the prefixed value, and `;` is quoted as well as the RFC 4180
        // characters. Example: a"b becomes "a""b".
        return if (sur.any { it == ',' || it == '"' || it == '\n' || it == '\r' || it == ';' }) {
            "\"${sur.replace("\"", "\"\"")}\""
        } else {
            sur
        }
    }

    /** CSV : une ligne d'en-tête puis une ligne par titre, dans l'ordre donné. Séparateur
     *  virgule, fins de ligne CRLF (RFC 4180), date en dd/MM/yyyy HH:mm, champs quotés si
     *  besoin via [champ]. */
    fun csv(
        titres: List<TitreAime>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Header order must stay aligned with the column order built below.
        val sb = StringBuilder("date,artiste,titre,station,jaquette,youtube_music\r\n")
        titres.forEach { a ->
            val cols =
                listOf(
                    date(a.le, zone),
                    a.artiste,
                    a.titre,
                    a.stationNom,
                    a.jaquette.orEmpty(),
                    YouTubeMusic.url(a),
                )
            sb.append(cols.joinToString(",") { champ(it) }).append("\r\n")
        }
        return sb.toString()
    }

    /** Corps du courriel : une puce par titre (artiste — titre, station, date), dans l'ordre
     *  donné. Précise que la liste est jointe au format CSV. */
    fun texte(
        titres: List<TitreAime>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val sb = StringBuilder()
        // Singular for 0 and 1 title, plural from 2.
        sb
            .append("Mes titres aimés — acé webradio (")
            .append(titres.size)
            .append(if (titres.size > 1) " titres" else " titre")
            .append(")\n\n")
        titres.forEach { a ->
            sb.append("• ")
            // With no artist the dash is left out and the bullet starts directly with the title.
            if (a.artiste.isNotEmpty()) sb.append(a.artiste).append(" — ")
            sb
                .append(a.titre)
                .append("\n  ")
                .append(a.stationNom)
                .append(", le ")
                .append(date(a.le, zone))
                .append("\n")
        }
        sb.append("\nListe jointe au format CSV.\n")
        return sb.toString()
    }
}
