package fr.talraria.acemymusic.coeur

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

object PlanEnchainement {

    /** Durée de fondu plancher (secondes). */
    const val FONDU_MIN_S = 2.0
    /** Écart de phase (ms) sous lequel les deux boucles sont tenues pour alignées. */
    const val PHASE_TOLEREE_MS = 10L
    /** Borne basse du facteur d'énergie du fondu. */
    const val FACTEUR_MIN = 1.0
    /** Borne haute du facteur d'énergie du fondu. */
    const val FACTEUR_MAX = 1.6
    /** Nombre de temps par mesure. */
    const val TEMPS_PAR_MESURE = 4

    /**
     * Facteur d'étirement du fondu d'après l'énergie moyenne de la fin du
     * sortant et du début de l'entrant : 1 − moyenne / 10, borné entre
     * [FACTEUR_MIN] et [FACTEUR_MAX]. Sans énergie connue → 1.
     */
    fun facteurEnergie(energieFin: Double?, energieDebut: Double?): Double {
        val f = listOfNotNull(energieFin, energieDebut)
        if (f.isEmpty()) return 1.0
        val moy = f.average()
        // Example: an average energy of -3 gives 1.3. Any positive average drops below 1 and is
        // raised to 1. An average of -8 gives 1.8 and is capped at 1.6.
        return (1.0 + (-moy / 10.0)).coerceIn(FACTEUR_MIN, FACTEUR_MAX)
    }

    /** Arrondit une durée (ms) au nombre entier de mesures de [TEMPS_PAR_MESURE] temps le plus proche, à ce [bpm] (au moins une). */
    fun enMesures(dureeMs: Long, bpm: Double): Long {
        // bpm must be positive, which callers check. Example: at 120 bpm a bar lasts 2000 ms, so
        // 7000 ms is 3.5 bars, rounds to 4, and gives 8000 ms.
        val mesureMs = 60_000.0 / bpm * TEMPS_PAR_MESURE
        // Never fewer than one bar, so a short duration can grow; the caller clamps it again.
        val nb = maxOf(1L, (dureeMs / mesureMs).roundToLong())
        return (nb * mesureMs).roundToLong()
    }

    /**
     * Always in [0, 1), even for negative x. Example: frac(-0.25) = 0.75.
     */
    private fun frac(x: Double): Double = x - floor(x)

    /** Premier temps de la grille (ancrage [t0], période [p], secondes) situé à [t] ou après. */
    fun tempsSuivant(t: Double, t0: Double, p: Double): Double =
        t0 + ceil((t - t0) / p - 1e-9) * p

    /** Temps de la grille (ancrage [t0], période [p], secondes) le plus proche de [t]. */
    fun tempsProche(t: Double, t0: Double, p: Double): Double =
        t0 + Math.round((t - t0) / p) * p

    /**
     * Décide du fondu à la fin du morceau sortant.
     *
     * @param dureeSortantMs durée réelle du morceau courant.
     * @param a analyse du morceau sortant (`null` sans analyse : sortie à la fin du fichier).
     * @param b analyse du morceau entrant (`null` sans analyse).
     */
    fun plan(
        r: ReglagesEnchainement,
        dureeSortantMs: Long,
        a: AnalyseMorceau?,
        b: AnalyseMorceau?,
    ): Plan {
        // Point de sortie : la fin détectée du morceau (secondes), sinon sa durée, ramené en ms.
        val debutFonduMs = (a?.fin ?: (dureeSortantMs / 1000.0))
            .times(1000).toLong().coerceAtMost(dureeSortantMs)

        // La durée de fondu ne dépasse jamais le tiers du morceau sortant (plancher de 500 ms).
        val dureeMaxMs = (debutFonduMs / 3).coerceAtLeast(500L)

        // The conversion truncates to the millisecond.
        val fonduMs = (r.fonduS * 1000).toLong()

        // Fondu simple : durée du réglage, features non consultées.
        if (r.style == StyleEnchainement.SIMPLE) {
            // Only the one-third cap applies here; there is no 2 s floor.
            val dureeSimple = fonduMs.coerceAtMost(dureeMaxMs)
            return Plan(
                debutFonduMs = maxOf(0L, debutFonduMs - dureeSimple),
                dureeMs = dureeSimple,
                departEntrantMs = null,
                vitesseEntrant = 1.0,
                calerPhase = false,
            )
        }

        // La durée du fondu s'étire selon l'énergie, bornée entre 2 et 20 s, puis au tiers du morceau sortant.
        val facteur = facteurEnergie(a?.energieFin, b?.energieDebut)
        // Example: fonduS 8 with factor 1.3 gives 10400 ms. The 2000 ms floor applies even when
        // fonduS is 0, and the one-third cap on the next line can go below it.
        val dureeEnergeMs = (fonduMs * facteur).toLong().coerceIn(2000L, 20000L)
        val dureeMs = dureeEnergeMs.coerceAtMost(dureeMaxMs)

        // Style DJ : la durée du fondu se cale en mesures entières au bpm sortant.
        val dj = r.style == StyleEnchainement.DJ
        val bpmSortant = a?.bpm
        val dureeFinaleMs = if (dj && bpmSortant != null && bpmSortant > 0.0) {
            // Rounding to whole bars can exceed the one-third limit, so the result is clamped
            // again.
            enMesures(dureeMs, bpmSortant).coerceAtMost(dureeMaxMs)
        } else {
            dureeMs
        }
        // Hors style DJ, un début d'outro placé avant le fondu prévu, à 20 s au plus
        // du point de sortie, fait partir le fondu de l'outro (dans la limite du tiers).
        val dureeSurFinMs = a?.debutOutro?.times(1000)?.toLong()
        // dureeSurFinMs is the outro start position. Example: exit at 180000 ms with an 8000 ms
        // fade plans a start at 172000. An outro at 165000 gives a 15000 ms fade, still subject to
        // the one-third cap.
        val dureeFonduSortantMs = when {
            !dj && dureeSurFinMs != null &&
                dureeSurFinMs < debutFonduMs - dureeFinaleMs &&
                debutFonduMs - dureeSurFinMs <= 20000L -> (debutFonduMs - dureeSurFinMs)
                .coerceAtMost(dureeMaxMs)
            else -> dureeFinaleMs
        }
        var debutFonduFinalMs = maxOf(0L, debutFonduMs - dureeFonduSortantMs)

        val vitesseEntrante = Enchainement.vitesseEntrante(a?.bpm, b?.bpm, dj && r.tempo)
        var departEntrantMs: Long? = null
        var recale = false
        // Style DJ avec grille : le fondu part sur le temps du sortant le plus proche,
        // l'entrant sur son premier temps à partir de son début ; le recalage ne
        // tient que si les tempos sont proches.
        val premierTempsSortant = a?.premierTemps
        // Snapping to the nearest beat moves the start by up to half a period either way, while
        // the duration stays unchanged.
        if (dj && bpmSortant != null && bpmSortant > 0.0 && premierTempsSortant != null) {
            val periodeSortant = 60.0 / bpmSortant
            debutFonduFinalMs = maxOf(
                0L,
                (tempsProche(debutFonduFinalMs / 1000.0, premierTempsSortant, periodeSortant) * 1000).toLong(),
            )
            val bpmEntrant = b?.bpm
            val t0entrant = b?.premierTemps
            if (b != null && bpmEntrant != null && bpmEntrant > 0.0 && t0entrant != null) {
                departEntrantMs = (tempsSuivant(b.debut, t0entrant, 60.0 / bpmEntrant) * 1000).toLong()
                // departEntrantMs is set even when the tempos are too far apart to recalibrate.
                recale = Enchainement.ecartTempo(bpmSortant, bpmEntrant) <= 0.06
            }
        }

        return Plan(
            debutFonduMs = debutFonduFinalMs,
            dureeMs = dureeFonduSortantMs,
            departEntrantMs = departEntrantMs,
            vitesseEntrant = vitesseEntrante,
            calerPhase = recale,
        )
    }

    /**
     * Écart de phase (ms, signé, ramené à une demi-période au plus) entre le
     * sortant et l'entrant, rapporté à la vitesse [vitesseSortant].
     */
    fun ecartPhaseMs(
        posSortantMs: Long,
        bpmSortant: Double,
        t0Sortant: Double,
        vitesseSortant: Double,
        posEntrantMs: Long,
        bpmEntrant: Double,
        t0Entrant: Double,
    ): Long {
        val p = 60.0 / bpmSortant
        // Without a tempo ratio, the entrant keeps the outgoing track's period.
        val pEntrant = p * (Enchainement.rapportTempo(bpmSortant, bpmEntrant) ?: 1.0)
        val fracSortant = frac((posSortantMs / 1000.0 - t0Sortant) / p)
        val fracEntrant = frac((posEntrantMs / 1000.0 - t0Entrant) / pEntrant)
        var ecart = fracSortant - fracEntrant
        // Brings the gap into [-0.5, 0.5). Example: 0.9 - 0.1 = 0.8, which becomes -0.2.
        if (ecart >= 0.5) ecart -= 1.0
        if (ecart < -0.5) ecart += 1.0
        // Example: at 120 bpm p = 0.5 s, so -0.2 gives -100 ms at speed 1.
        return Math.round(ecart * p / vitesseSortant * 1000)
    }

    /**
     * Rang estimé d'un [candidat] après le [courant] (plus bas = meilleur) :
     * écart d'énergie, écart de tempo (plus pesant en style DJ) et même artiste
     * pénalisés ; une feature manquante compte pour une valeur neutre.
     */
    fun rang(
        style: StyleEnchainement,
        courant: AnalyseMorceau?,
        artisteCourant: String,
        candidat: AnalyseMorceau?,
        artisteCandidat: String,
    ): Double {
        var r = 0.0
        if (courant?.energieFin != null && candidat?.energieDebut != null) {
            // Example: an energy gap of 3 costs 0.5, the same as a missing energy.
            r += kotlin.math.abs(courant.energieFin!! - candidat.energieDebut!!) / 6.0
        } else {
            r += 0.5
        }
        if (courant?.bpm != null && candidat?.bpm != null) {
            // A tempo gap weighs 10 in DJ style and 3 otherwise.
            r += Enchainement.ecartTempo(courant.bpm!!, candidat.bpm!!) * (if (style == StyleEnchainement.DJ) 10 else 3)
        } else {
            r += 0.3
        }
        // A blank current artist is never penalised.
        if (artisteCourant.isNotBlank()
            && Normalisation.cleAime(artisteCourant, "") == Normalisation.cleAime(artisteCandidat, "")
        ) {
            r += 1.0
        }
        return r
    }

    /**
     * Index du plus petit rang parmi les cinq premiers [rangs], le premier
     * l'emportant en cas d'égalité ; 0 sans aucun rang.
     */
    fun choisir(rangs: List<Double>): Int =
        rangs.take(5).withIndex()
            .minWithOrNull(compareBy({ it.value }, { it.index }))
            ?.index ?: 0
}
