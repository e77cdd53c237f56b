package fr.talraria.acemymusic.coeur

/**
 * La minuterie de sommeil.
 *
 * - [Etat.Aucune] : pas de minuterie, volume normal.
 * - [Etat.Dans] : fin à une heure d'horloge donnée.
 * - [Etat.FinDuMorceau] : fin à la fin du morceau en cours.
 *
 * Ce cœur ne connaît ni Android ni le son ; il sait dire et calculer.
 */
object Minuterie {
    /** Les choix du sélecteur, en minutes (les heures au libellé). */
    val MINUTES: List<Int> = listOf(15, 30, 45, 60, 90)

    /** Le choix « fin du morceau ». */
    const val CHOIX_FIN_DU_MORCEAU = "À la fin du morceau"

    /** Le choix d'annulation. */
    const val CHOIX_ANNULER = "Annuler la minuterie"

    /** La durée du fondu de fin : 15 s. */
    const val FONDU_MS: Long = 15_000L

    /**
     * Sealed, so the `when` in `libelle` stays exhaustive with no else branch.
     */
    sealed interface Etat {
        /** Aucune minuterie : le son joue à plein. */
        data object Aucune : Etat

        /** Fin à l'horloge [finMs], réglée à [minutes]. */
        data class Dans(val finMs: Long, val minutes: Int) : Etat

        /** Fin à la fin du morceau en cours. */
        data object FinDuMorceau : Etat
    }

    /** Arme une minuterie de [minutes] depuis [maintenantMs]. */
    fun dans(maintenantMs: Long, minutes: Int): Etat.Dans =
        Etat.Dans(finMs = maintenantMs + minutes * 60_000L, minutes = minutes)

    /** Le temps restant (0 si échue). */
    fun restantMs(e: Etat.Dans, maintenantMs: Long): Long =
        (e.finMs - maintenantMs).coerceAtLeast(0L)

    /**
     * Le facteur de volume du fondu de fin : 1.0 loin de l'échéance,
     * décroissant linéairement de 1.0 à 0.0 sur le dernier horizon ;
     * 0.0 si échu. Monotone non-croissant en [restantMs].
     */
    fun facteur(restantMs: Long, fonduMs: Long = FONDU_MS): Float = when {
        // A zero or negative horizon turns the fade off and avoids a division by zero.
        fonduMs <= 0L -> 1f
        // With 7 500 ms left out of 15 000, the factor is 0.5. A negative remaining time is
        // clamped to 0.0.
        restantMs >= fonduMs -> 1f
        else -> restantMs.coerceAtLeast(0L).toFloat() / fonduMs.toFloat()
    }

    /** Le libellé de l'état de la minuterie, ou null sans minuterie. */
    fun libelle(e: Etat, maintenantMs: Long): String? = when (e) {
        is Etat.Aucune -> null
        is Etat.FinDuMorceau -> "Arrêt à la fin du morceau"
        is Etat.Dans -> {
            // Minutes restantes arrondies au supérieur
            val min = (restantMs(e, maintenantMs) + 59_999L) / 60_000L
            // At most one minute after rounding up covers expiry (0) and up to 60 000 ms. 60 001
            // ms rounds to 2 and gives "Arrêt dans 2 min".
            when {
                min <= 1L -> "Arrêt dans moins d'une minute"
                else -> "Arrêt dans $min min"
            }
        }
    }

    /** Le libellé du sélecteur pour une durée (en heures si elle est ronde). */
    fun libelleChoix(minutes: Int): String =
        if (minutes >= 60 && minutes % 60 == 0) "${minutes / 60} h" else "$minutes min"
}
