/*
 * Scores how likely an audio file is to be a personal recording rather than music. evaluer adds
 * fixed points for each clue it finds: a recorder-like folder segment, a timestamp or recording
 * word in the bare file name, missing tags, an extreme duration with no rhythm clue, and a mostly
 * spoken share. Each clue is logged with its points, and Verdict counts the file as a recording
 * once the total reaches SEUIL.
 */
package fr.talraria.acemymusic.coeur

object EnregistrementPerso {
    data class Verdict(val score: Int, val raisons: List<String>) {
        /**
         * A folder match plus one name match gives 50 + 40 = 90, enough on its own. A timestamped
         * name (40) with no tags (+20) reaches exactly 60.
         */
        val enregistrement: Boolean get() = score >= SEUIL
    }

    const val SEUIL = 60
    const val COURT_S = 30.0
    const val LONG_S = 20 * 60.0
    const val PARLE_MIN = 0.6

    private val DOSSIERS = Regex(
        "\\b(recordings?|enregistrements?|voice ?recorders?|sound ?recorders?|" +
            "dictaphone|call ?recordings?|calls?|appels?|memos?|voice ?memos?|voicenotes?)\\b",
    )
    private val MOTS = Regex(
        // anglais + français (Enregistrement, Note vocale…)
        "^(rec|voice|memo|recording|enregistrement|dictaphone|note vocale)( \\d+.*)?$" +
            "|\\b(recording|enregistrement|voice (memo|note|recording)|memo vocal|dictaphone)\\b",
    )
    // 2024-05-04_14h11, 2024.05.04 14:11, 20240504_141102…
    private val HORODATAGE = Regex("\\b(19|20)\\d\\d ?(0[1-9]|1[0-2]) ?(0[1-9]|[12]\\d|3[01]) ?t?([01]\\d|2[0-3]) ?h? ?[0-5]\\d")

    /** @param partParlee part parlée (0..1), null si encore inconnue.
     *  @param sansRythme true si aucun indice de rythme n'est connu : une durée
     *  très courte ou très longue compte alors comme indice d'enregistrement.
     */
    fun evaluer(
        nom: String,
        dossier: String,
        dureeS: Double,
        sansTags: Boolean,
        sansRythme: Boolean = true,
        partParlee: Double? = null,
    ): Verdict {
        var score = 0; val raisons = mutableListOf<String>()
        fun point(i: Int, raison: String) { score += i; raisons += "$raison (+$i)" }

        // Backslashes become slashes, so Windows-style paths split into segments too.
        val seg = dossier.replace('\\', '/').split('/').map(TypeFichier::normaliser)
        if (seg.any { it.isNotEmpty() && DOSSIERS.containsMatchIn(it) }) {
            point(50, "dossier d'enregistreur")
        }
        // Only the last path part without its extension is tested, so a/b/rec 12.m4a becomes rec
        // 12 before normalising.
        val nomNu = TypeFichier.normaliser(nom.replace('\\', '/').substringAfterLast('/').substringBeforeLast('.'))
        if (HORODATAGE.containsMatchIn(nomNu)) point(40, "nom horodaté")
        if (MOTS.containsMatchIn(nomNu)) point(40, "nom d'enregistrement")
        if (sansTags) point(20, "aucun tag")
        // Zero or negative durations add nothing here. A 10 s clip counts as very short, and a
        // 1500 s one (over 1200) counts as very long.
        if (sansRythme && (dureeS in 0.1..COURT_S || dureeS > LONG_S)) {
            point(15, if (dureeS <= COURT_S) "très court sans rythme" else "très long sans rythme")
        }
        // A null share means unknown and adds nothing. A share of 0.6 or more adds 30 and is shown
        // rounded, so 0.634 prints 63 %.
        if (partParlee != null && partParlee >= PARLE_MIN) {
            point(30, "surtout parlé (${Math.round(partParlee * 100)} %)")
        }
        return Verdict(score, raisons)
    }
}
