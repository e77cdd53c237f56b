package fr.talraria.acemymusic.coeur

import fr.talraria.acemymusic.coeur.duree.CasDuree
import fr.talraria.acemymusic.coeur.duree.RegleDuree

/**
 * Contrôle qualité des fichiers audio.
 */
object Qualite {

    /**
     * Each constant's name is what encoder stores and decoder matches, so renaming one makes
     * stored sets silently lose it. Declaration order sets the encoded order, and the suspect flag
     * alone drives suspect().
     */
    enum class Code(val libelle: String, val explication: String, val suspect: Boolean) {

        /** Android n'en lit ni la durée ni le débit. */
        ILLISIBLE(
            "illisible",
            "Android n'en lit ni la durée ni le débit : fichier abîmé ou format inconnu.",
            true
        ),
        /** Le fichier n'annonce aucune durée. */
        DUREE_NULLE("durée nulle", "Le fichier n'annonce aucune durée.", true),

        /** La durée annoncée n'est pas décodée jusqu'au bout. */
        TRONQUE("fichier incomplet", CasDuree.INCOMPLET.phrase, true),

        /** L'en-tête annonce une durée fausse. */
        DUREE_INCOHERENTE("durée mal annoncée", CasDuree.ENTETE_FAUSSE.phrase, true),

        /** La durée annoncée reste à vérifier. */
        DUREE_A_VERIFIER("durée à vérifier", CasDuree.A_VERIFIER.phrase, true),

        /** Moins d'une minute. */
        EXTRAIT_COURT(
            "extrait court",
            "Moins d'une minute : extrait ou aperçu plutôt que le morceau entier ?",
            true
        ),

        /** Titre ou nom de fichier "live", "en concert"… : version enregistrée en public. */
        LIVE("version live", "Le titre ou le nom du fichier indique une version enregistrée en public.", false),

        REMIX("remix", "Le titre ou le nom du fichier indique un remix.", false),

        /** Version "radio edit" : raccourcie pour la radio. */
        RADIO_EDIT(
            "radio edit",
            "Version raccourcie pour la radio.",
            false
        ),

        /**
         * Informatif et jamais suspect : .webm et .mka sont souvent refusés
         * par Android Auto et les autoradios.
         */
        FORMAT_AUTO(
            "mal lu en voiture",
            "Les .webm et .mka (NewPipe) sont souvent refusés par Android Auto et les autoradios.",
            false
        );
    }

    /**
     * With word boundaries, "Live" and "LIVE" match but "alive" or "delivery" do not.
     */
    private val LIVE =
        Regex("""\b(live|en concert|en public|unplugged)\b""", RegexOption.IGNORE_CASE)
    private val REMIX =
        Regex("""\b(remix|rmx|rework|bootleg|remixed)\b""", RegexOption.IGNORE_CASE)

    /** "Radio edit" et dérivés. */
    private val RADIO_EDIT =
        Regex(
            """\b(radio edit|radio version|radio mix|single edit)\b""",
            RegexOption.IGNORE_CASE
        )

    /** Formats souvent refusés par Android Auto et les autoradios ([Code.FORMAT_AUTO]). */
    val FORMATS_AUTO = setOf("webm", "mka")

    /** Extrait probable : moins d'une minute. */
    const val COURT_MS = 60_000L

    /** Calcule l'état qualité d'un morceau à partir de sa fiche. */
    fun codes(f: FicheBiblio): Set<Code> {
        val c = mutableSetOf<Code>()
        // Title and file name are joined with a space, so a match in either counts. A phrase can
        // also straddle the two: a title ending in "en" and a name starting with "concert" gives
        // LIVE.
        val txt = "${f.titre} ${f.nom}"

        // 1) Lisibilité / durée. Durée ET débit tous deux absents = Android
        // ne lit rien (fichier abîmé ou format inconnu).
        if (f.dureeMs <= 0 && f.debitKbps == null) {
            // At most one of ILLISIBLE, DUREE_NULLE or EXTRAIT_COURT is ever added. A duration of
            // exactly 60 000 ms is not short.
            c += Code.ILLISIBLE
        } else if (f.dureeMs <= 0) {
            c += Code.DUREE_NULLE
        } else if (f.dureeMs < COURT_MS) {
            c += Code.EXTRAIT_COURT
        }

        // Sans cas de durée connu pour la fiche, la règle de durée peut
        // demander une vérification.
        val casDecl = f.duree
        // A duration case already on the record always wins. RegleDuree.doute is consulted only
        // when there is none and the duration is positive.
        val cas = casDecl ?: if (f.dureeMs > 0 && RegleDuree.doute(f.format, f.taille, f.dureeMs, f.debitKbps)) {
            CasDuree.A_VERIFIER
        } else {
            null
        }
        when (cas) {
            CasDuree.INCOMPLET -> c += Code.TRONQUE
            CasDuree.ENTETE_FAUSSE -> c += Code.DUREE_INCOHERENTE
            // A recorded A_VERIFIER case with no positive duration adds nothing, which keeps it
            // out of the DUREE_NULLE and ILLISIBLE cases.
            CasDuree.A_VERIFIER -> if (f.dureeMs > 0) c += Code.DUREE_A_VERIFIER
            null -> {} // aucun cas de durée
        }

        // 2) Étiquette de version / voiture : titre OU nom de fichier qui le dit.
        if (LIVE.containsMatchIn(txt)) c += Code.LIVE
        if (REMIX.containsMatchIn(txt)) c += Code.REMIX
        if (RADIO_EDIT.containsMatchIn(txt)) c += Code.RADIO_EDIT
        // Matching ignores case, so "WEBM" counts, but a format given with a leading dot does not.
        if (f.format.lowercase() in FORMATS_AUTO) c += Code.FORMAT_AUTO

        return c
    }

    /** Sérialise en liste séparée par des virgules, dans l'ordre des codes. */
    fun encoder(c: Set<Code>): String = c.sortedBy { it.ordinal }.joinToString(",") { it.name }

    /** Inverse de [encoder] ; les noms inconnus sont ignorés. */
    fun decoder(s: String?): Set<Code> =
        (s ?: "")
            .split(',')
            .mapNotNull { name -> Code.entries.firstOrNull { it.name == name.trim() } }
            .toSet()

    /** Vrai si le set contient au moins un code "suspect". */
    fun suspect(c: Set<Code>): Boolean = c.any { it.suspect }

    /**
     * Badge d'information : "MP3 320" / "M4A 160", ou le format seul si le
     * débit est inconnu.
     */
    fun badge(format: String, debitKbps: Int?): String = "${format.uppercase()}${if (debitKbps == null) "" else " $debitKbps"}"
}
