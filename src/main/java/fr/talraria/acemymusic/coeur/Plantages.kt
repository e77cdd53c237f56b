/*
 * Builds plain-text reports of crashes and abnormal process exits. `sortie` turns an exit code,
 * description, process importance and trace into a detail block, and `formater` puts a header in
 * front of it with the version, origin, UTC time from `date` and device. `borner` caps the body.
 * `raison` gives each exit code a French label. `aGarder` says which codes count as abnormal.
 * `pile` renders a throwable's stack trace under the same cap, and `pourRapport` cuts a trace down
 * to its first lines.
 */
package fr.talraria.acemymusic.coeur

import java.io.PrintWriter
import java.io.StringWriter

/** Formatage et classement des rapports de plantage. */
object Plantages {

    // Codes de `ApplicationExitInfo.reason`.
    private const val EXIT_SELF = 1
    private const val SIGNALED = 2
    private const val LOW_MEMORY = 3
    private const val CRASH = 4
    private const val CRASH_NATIVE = 5
    private const val ANR = 6
    private const val INITIALIZATION_FAILURE = 7
    private const val PERMISSION_CHANGE = 8
    private const val EXCESSIVE_RESOURCE_USAGE = 9
    private const val USER_REQUESTED = 10
    private const val USER_STOPPED = 11
    private const val DEPENDENCY_DIED = 12
    private const val OTHER = 13
    private const val FREEZER = 14

    /** Gabarit d'un rapport. */
    fun formater(
        quand: Long,
        version: String,
        appareil: String,
        origine: String,
        detail: String,
    ): String = buildString {
        appendLine("acé webradio $version — $origine")
        appendLine("Quand : ${date(quand)}")
        appendLine("Appareil : $appareil")
        appendLine()
        // Only the trimmed detail is capped, so the header lines add to the TAILLE_MAX limit.
        append(borner(detail.trim()))
    }

    /** Date en UTC, sans dépendre de `java.time`. */
    fun date(ms: Long): String {
        val s = ms / 1000
        // floorDiv and floorMod keep the time of day in 0..86399 even for negative seconds.
        val jours = Math.floorDiv(s, 86_400L)
        val heureEnJour = Math.floorMod(s, 86_400L).toInt()
        // Jours depuis l'époque → date civile grégorienne.
        val z = jours + 719_468
        // An era is a 400-year Gregorian cycle of 146,097 days, so the leap-year pattern repeats
        // in each era. Shifting by 719,468 makes day 0 fall on March 1 of year 0.
        val ere = Math.floorDiv(z, 146_097L)
        val jourEre = (z - ere * 146_097).toInt()
        // This gives the year within the era, 0..399. Subtracting leap days first allows a plain
        // division by 365.
        val annee = (jourEre - jourEre / 1460 + jourEre / 36_524 - jourEre / 146_096) / 365
        val an = ere * 400 + annee
        val jourAn = jourEre - (365 * annee + annee / 4 - annee / 100)
        // Months are counted from March (0 = March), so February's leap day falls at the end of
        // the counted year.
        val mois = (5 * jourAn + 2) / 153
        val jour = jourAn - (153 * mois + 2) / 5 + 1
        val moisCiv = if (mois < 10) mois + 3 else mois - 9
        // January and February belong to the next civil year. For ms = 0: z = 719468, ere = 4,
        // jourEre = 135080, annee = 369, jourAn = 306, mois = 10, so the result is 1970-01-01.
        val an2 = an + if (moisCiv <= 2) 1 else 0
        return "%04d-%02d-%02d %02d:%02d:%02d UTC".format(
            an2, moisCiv, jour,
            heureEnJour / 3600, (heureEnJour / 60) % 60, heureEnJour % 60,
        )
    }

    /** Traduit un `ApplicationExitInfo.reason` en mot clair (en français). */
    fun raison(code: Int): String = when (code) {
        ANR -> "blocage : l'appli ne répondait plus (ANR)"
        CRASH -> "plantage (exception Java non attrapée)"
        CRASH_NATIVE -> "plantage natif"
        EXCESSIVE_RESOURCE_USAGE -> "ressources excessives"
        EXIT_SELF -> "arrêt volontaire de l'appli"
        FREEZER -> "gelée par le système"
        INITIALIZATION_FAILURE -> "échec au démarrage"
        LOW_MEMORY -> "tuée par manque de mémoire du téléphone"
        PERMISSION_CHANGE -> "permission retirée"
        SIGNALED -> "tuée par un signal (souvent un plantage natif ou le système)"
        USER_REQUESTED -> "arrêt demandé par l'utilisateur"
        USER_STOPPED -> "arrêt forcé par l'utilisateur"
        DEPENDENCY_DIED -> "dépendance morte"
        OTHER -> "autre raison du système"
        else -> "raison $code"
    }

    /**
     * Garde-t-on une trace des sorties ANORMALES ? Les arrêts demandés
     * (utilisateur/appli) ne sont pas des problèmes.
     */
    fun aGarder(code: Int): Boolean = code in setOf(
        SIGNALED,
        LOW_MEMORY,
        CRASH,
        CRASH_NATIVE,
        ANR,
        INITIALIZATION_FAILURE,
        EXCESSIVE_RESOURCE_USAGE,
        DEPENDENCY_DIED,
        OTHER,
        FREEZER,
    )

    /** Rapport de sortie (`ApplicationExitInfo`). */
    fun sortie(
        quand: Long,
        version: String,
        appareil: String,
        code: Int,
        description: String?,
        importance: Int?,
        trace: String?,
    ): String = formater(
        quand, version, appareil,
        origine = "sortie du processus : ${raison(code)}",
        detail = buildString {
            // If description, importance and trace all add nothing, the blank block is replaced by
            // the fixed message.
            if (!description.isNullOrBlank()) appendLine("Description : $description")
            if (importance != null) {
                appendLine("Importance du processus : $importance (100 = premier plan, 125 = service au premier plan)")
            }
            if (!trace.isNullOrBlank()) {
                appendLine()
                append("Trace :")
                appendLine()
                append(trace)
            }
        }.ifBlank { "Aucun détail donné par Android." },
    )

    /** Taille maximale d'un rapport, en caractères. */
    const val TAILLE_MAX = 12_000

    /**
     * Text of max characters or fewer is returned unchanged. Longer text keeps its first max
     * characters plus a note, so the result is longer than max.
     */
    fun borner(texte: String, max: Int = TAILLE_MAX): String =
        if (texte.length <= max) texte
        else texte.take(max) + "\n… (tronqué à $max caractères)"

    /** Allège une trace de sortie pour la vue compacte : seules les premières lignes restent. */
    const val LIGNES_RAPPORT = 24

    /**
     * Null or blank input gives null. The trace is split with lines() and rejoined with "\n", and
     * only the first 24 lines are kept, followed by an ellipsis line.
     */
    fun pourRapport(trace: String?): String? {
        if (trace.isNullOrBlank()) return null
        val lignes = trace.lines()
        return if (lignes.size <= LIGNES_RAPPORT) lignes.joinToString("\n")
        else lignes.take(LIGNES_RAPPORT).joinToString("\n") + "\n…"
    }

    /** Pile complète d'une exception. */
    fun pile(t: Throwable): String {
        val w = StringWriter()
        // printStackTrace writes the trace and its causes. use closes the writer before the text
        // is read.
        PrintWriter(w).use { t.printStackTrace(it) }
        return borner(w.toString().trim())
    }
}
