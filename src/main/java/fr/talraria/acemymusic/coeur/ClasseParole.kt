package fr.talraria.acemymusic.coeur

/**
 * CLASSIFIEUR DE PAROLE — module PUR (aucun android.*).
 *
 * Ouvre si au moins [POINTS_OUVRIR] points parmi profondeur, creux de médiums,
 * basses faibles, modulation d'enveloppe, pulsation faible, centroïde dans la
 * bande parole.
 */
object ClasseParole {

    // seuils d'ouverture
    const val PROFONDEUR_MIN = 0.70
    const val CREUX_MIN = 0.25            // médiums en creux
    const val BASSES_MAX = 0.10           // énergie basses faible
    const val MODULATION_MIN = 0.25      // enveloppe modulée
    const val PULSATION_MAX = 0.50        // pas de pulsation régulière
    const val CENTROIDE_MIN_HZ = 700.0
    const val CENTROIDE_MAX_HZ = 2800.0
    /**
     * Six of the eight possible points can be reached without depth, through the hollow and the
     * four single criteria.
     */
    const val POINTS_OUVRIR = 6

    // seuils de garde
    const val PROFONDEUR_GARDER = 0.55
    /**
     * Keeping needs fewer points than opening but also requires depth, so a window that opens with
     * depth below 0.55 is not kept.
     */
    const val POINTS_GARDER = 5

    /** En dessous : pas de signal, la fenêtre est traitée comme silence. */
    const val SILENCE_DB = -55.0

    /** Points sur 6 indices (profondeur et creux comptent double). */
    fun points(m: MesuresParole): Int {
        var p = 0
        // The total tops out at 8: two double criteria plus four single ones.
        if (m.profondeur >= PROFONDEUR_MIN) p += 2
        if (m.creux >= CREUX_MIN) p += 2
        if (m.basses <= BASSES_MAX) p += 1
        if (m.modulation >= MODULATION_MIN) p += 1
        if (m.pulsation <= PULSATION_MAX) p += 1
        // Both bounds are inclusive.
        if (m.centroide in CENTROIDE_MIN_HZ..CENTROIDE_MAX_HZ) p += 1
        return p
    }

    /**
     * Strictly below, so exactly -55 dB counts as signal.
     */
    fun silence(m: MesuresParole) = m.niveauDb < SILENCE_DB

    /** Seuil d'ouverture : au moins [POINTS_OUVRIR] points, hors silence. */
    fun ouvre(m: MesuresParole): Boolean =
        !silence(m) && points(m) >= POINTS_OUVRIR

    /** Seuil de garde : au moins [POINTS_GARDER] points et profondeur ≥ [PROFONDEUR_GARDER], hors silence. */
    fun garde(m: MesuresParole): Boolean =
        !silence(m) && points(m) >= POINTS_GARDER && m.profondeur >= PROFONDEUR_GARDER

    enum class Genre { SILENCE, PAROLE, AUTRE }

    /** Genre de la fenêtre : silence, parole (ouverture) ou autre. */
    fun genre(m: MesuresParole): Genre = when {
        silence(m) -> Genre.SILENCE
        ouvre(m) -> Genre.PAROLE
        else -> Genre.AUTRE
    }
}
