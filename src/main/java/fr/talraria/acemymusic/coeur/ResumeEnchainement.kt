package fr.talraria.acemymusic.coeur

import java.util.Locale

/**
 * Résumé lisible du découpage d'un morceau pour l'enchaînement.
 *
 * Pur Kotlin, sans dépendance Android.
 *
 * Il agrège ce qui a été mesuré : l'analyse du rythme (durée, début et fin du son, énergie,
 * position de l'intro et de l'outro) ET l'analyse de la piste brute (silences, type de fin,
 * attaque, temps forts).
 *
 * Le résumé fournit aussi des [Zones] en valeurs BRUTES (secondes), pour que l'écran les dessine
 * à l'échelle qu'il veut. Toutes les bornes sont bornées à [0 ; durée].
 */
object ResumeEnchainement {

    /**
     * Résumé : les [zones] pour le dessin (null si rien de dessinable) et les [lignes] textuelles.
     */
    data class Resume(
        val zones: Zones?,
        val lignes: List<Pair<String, String>>,
    )

    /**
     * Bornes mesurées, TOUTES bornées à [0 ; durée].
     *
     * @property finIntro `null` si la fin d'intro n'est pas placée ou trop proche du début du son.
     * @property debutOutro `null` si le début d'outro n'est pas placé.
     */
    data class Zones(
        val duree: Double,
        val debutSon: Double,
        val finIntro: Double?,
        val debutOutro: Double?,
        val finSon: Double,
    )

    /** Durée minimale d'une intro, en secondes. */
    const val INTRO_MIN_S = 2.0

    /** Un espace vide de moins d'un dixième de seconde n'est pas un « temps mort ». */
    const val BLANC_MIN_S = 0.1

    /** `m:ss` (ou `m:ss,d` avec un chiffre après la virgule, au dixième de seconde). */
    fun temps(s: Double, dixiemes: Boolean = false): String {
        // A negative time is shown as 0:00.
        val total = s.coerceAtLeast(0.0)
        val m = (total / 60).toInt()
        val sec = total - m * 60
        // The seconds field is padded to four characters including the decimal comma, so 65.3 s
        // gives "1:05,3".
        return if (dixiemes) "%d:%04.1f".format(Locale.FRANCE, m, sec)
        else "%d:%02d".format(m, sec.toInt())
    }

    private fun secondes(s: Double): String = "%.1f s".format(Locale.FRANCE, s)

    /**
     * The sign is always shown, and the ASCII hyphen is replaced by the typographic minus: -3.2
     * gives "−3 dB", 2.0 gives "+2 dB".
     */
    private fun db(x: Double): String = "%+.0f dB".format(Locale.FRANCE, x).replace("-", "−")

    /** Libellé du code de fin. */
    fun finType(code: String?): String? =
        when (code) {
            "N" -> "nette"
            "F" -> "fondu naturel"
            "R" -> "réverbération"
            else -> null
        }

    fun attaque(code: String?): String? =
        when (code) {
            "F" -> "franche (plein volume tout de suite)"
            "D" -> "douce (montée progressive)"
            else -> null
        }

    /**
     * Calcule le résumé.
     *
     * @param a   analyse rythmique — absente si le morceau n'a pas encore été analysé.
     * @param r   analyse de la piste brute — ignorée si absente ou vide.
     * @param dureeS durée connue par l'app, prioritaire sur celle des analyses.
     */
    fun resumer(a: AnalyseMorceau?, r: AnalyseSon.Resultat?, dureeS: Double?): Resume? {
        // Une analyse « vide » ne dit rien de plus que son absence.
        val son = r?.takeUnless { it.vide }
        // An empty raw-track analysis counts as absent here, so there is no summary without at
        // least one usable analysis.
        if (a == null && son == null) return null

        // The duration known to the app comes first, then the rhythm analysis, then the measured
        // end of sound; it stays null only if all three are missing.
        val duree = dureeS ?: a?.duree ?: son?.fin
        // Le son réellement entendu — la piste brute fait foi.
        val debutSon = son?.debut ?: a?.debut ?: 0.0
        // Falls back to the duration, so it is null only when the duration is too.
        val finSon = son?.fin ?: a?.fin ?: duree

        // Fin d'intro : prise dans l'analyse rythmique. On ignore une intro plus courte que
        // INTRO_MIN_S.
        val finIntro = (a?.finIntro?.takeIf { it - debutSon >= INTRO_MIN_S })
        // Début d'outro : pris dans l'analyse rythmique, ou déduit de la durée de la queue dans
        // le cas d'un fondu mesuré sur la piste brute.
        val debutOutro = a?.debutOutro
            ?: son?.takeIf { it.finType == "F" }?.let { s -> s.fin?.let { d -> s.queue?.let { q -> d - q } } }

        val lignes = mutableListOf<Pair<String, String>>()

        // Temps morts coupés au début et à la fin du morceau.
        lignes += "Temps mort au début" to
            if (debutSon >= BLANC_MIN_S) "${secondes(debutSon)} coupé" else "aucun"
        // Without a known duration, the "end" line is left out entirely rather than shown as
        // "aucun".
        if (duree != null && finSon != null) {
            val blanc = duree - finSon
            lignes += "Temps mort à la fin" to
                if (blanc >= BLANC_MIN_S)
                    "${secondes(blanc)} coupé (le son s'arrête à ${temps(finSon)})"
                else "aucun"
        }
        // Without a placed intro, "aucune" is only claimed once the rhythm analysis exists.
        lignes += "Intro" to (
            finIntro?.let { fin ->
                "${temps(debutSon)} → ${temps(fin)} " +
                    "(${secondes(fin - debutSon)} : on peut parler dessus)"
            } ?: if (a != null) "aucune : le morceau démarre fort" else "pas encore mesurée"
        )
        // If the outro start is known but the end of sound is not, the text falls back to the
        // "aucune" / "pas encore mesurée" wording.
        lignes += "Outro, baisse du son" to (
            debutOutro?.let { deb ->
                finSon?.let { fin -> "${temps(deb)} → ${temps(fin)} (${secondes(fin - deb)})" }
            } ?: if (a != null || son?.finType != null) "aucune : le son reste fort jusqu'au bout"
            else "pas encore mesurée"
        )
        // A label is only produced when son is non-null, which lets son.finType below be read
        // without a null check.
        finType(son?.finType)?.let { type ->
            // Une fin nette n'a pas de queue à afficher.
            val queue = son?.queue?.takeIf { son.finType != "N" }
            lignes += "Fin" to
                type + (queue?.let { " (queue de ${secondes(it)})" } ?: "")
        }
        attaque(son?.attaque)?.let { lignes += "Attaque" to it }

        // Énergie en début et en fin, relative au corps du morceau.
        val energie = listOfNotNull(
            a?.energieDebut?.let { "début ${db(it)}" },
            a?.energieFin?.let { "fin ${db(it)}" },
        )
        if (energie.isNotEmpty()) {
            // Because + binds tighter than the infix to, the suffix is added to the value, not to
            // the key.
            lignes += "Énergie" to energie.joinToString(", ") + " par rapport au corps"
        }

        // Premier et dernier temps forts du son.
        val forts = listOfNotNull(
            son?.tempsDebut?.let { "premier à ${temps(it, dixiemes = true)}" },
            son?.tempsFin?.let { "dernier à ${temps(it, dixiemes = true)}" },
        )
        if (forts.isNotEmpty()) {
            lignes += "Temps forts" to forts.joinToString(", ")
        }

        // Toutes les bornes clampées dans [0 ; durée] : c'est l'invariant des repères calculés.
        val zones = duree?.takeIf { it > 0.0 }?.let { d ->
            finSon?.let { f ->
                val ds = debutSon.coerceIn(0.0, d)
                val fs = f.coerceIn(ds, d)
                val fi = finIntro?.coerceIn(ds, fs)
                Zones(
                    duree = d,
                    debutSon = ds,
                    // La fin d'intro reste entre le début et la fin du son ; le début d'outro
                    // ne la précède pas.
                    finIntro = fi,
                    debutOutro = debutOutro?.coerceIn(fi ?: ds, fs),
                    finSon = fs,
                )
            }
        }
        // zones is null when the duration is unknown or zero.
        return Resume(zones, lignes)
    }
}
