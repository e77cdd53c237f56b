package fr.talraria.acemymusic.coeur

/**
 * CIBLES DE MIX — pures (aucune dépendance Android), donc testables sans SDK.
 */
data class CibleMix(val energie: Double, val bpm: Double) {

    companion object {

        /** Profils « humeur » de la page Mix. */
        val CALME = CibleMix(0.2, 80.0)
        val DETENTE = CibleMix(0.4, 100.0)
        val ENTRAINANT = CibleMix(0.65, 120.0)
        val ENERGIQUE = CibleMix(0.9, 145.0)

        /** Passage matin → journée → soir → nuit du mode Auto (heures locales décimales). */
        const val MATIN = 6.0
        const val JOURNEE = 11.0
        const val SOIREE = 18.0
        const val NUIT = 23.0

        fun pour(humeur: HumeurMix, heure: Double): CibleMix = when (humeur) {
            HumeurMix.CALME -> CALME
            HumeurMix.DETENTE -> DETENTE
            HumeurMix.ENTRAINANT -> ENTRAINANT
            HumeurMix.ENERGIQUE -> ENERGIQUE
            // Kotlin's % keeps the dividend's sign, so adding 24 and reducing again maps any hour
            // into [0, 24): -1.5 gives 22.5, 25.0 gives 1.0.
            HumeurMix.AUTO -> auto(((heure % 24.0) + 24.0) % 24.0)
        }

        /** Cible du mode Auto selon l'heure ramenée dans [0, 24). */
        private fun auto(h: Double): CibleMix = when {
            h < MATIN || h >= NUIT -> CALME
            // Linear ramp from CALME at 6h to ENTRAINANT at 11h; at 8.5h t is 0.5, giving energy
            // 0.425 and 100 bpm.
            h < JOURNEE -> melange(CALME, ENTRAINANT, (h - MATIN) / (JOURNEE - MATIN))
            h < SOIREE -> ENTRAINANT
            else -> DETENTE
        }

        private fun melange(a: CibleMix, b: CibleMix, t: Double) =
            CibleMix(a.energie + (b.energie - a.energie) * t, a.bpm + (b.bpm - a.bpm) * t)
    }
}
