package fr.talraria.acemymusic.coeur

import kotlin.math.abs

/**
 * Constantes + maths du départ en fondu. Pur Kotlin (testable sans Android).
 *
 * Toutes les grandeurs sont des millisecondes scalaires.
 */
object DepartFondu {

    /** Durée de la dernière mesure avant la borne prévue (ms). */
    const val MESURE_PHASE_MS = 400L

    /** Tolérance d'alignement du départ sur la borne prévue (ms) ; au-delà, le départ n'est pas tenu. */
    const val TOLERANCE_MS = 50L

    /** Vrai ssi [ecartMs] (réel − prévu à la borne) tombe dans la tolérance d'un départ accepté. */
    fun tenu(ecartMs: Long): Boolean = abs(ecartMs) < TOLERANCE_MS

    /** Début de la dernière mesure avant la borne [prevuMs] (en ms). */
    fun debutDerniereMesureMs(prevuMs: Long, dureeMesureMs: Long = MESURE_PHASE_MS): Long =
        prevuMs - dureeMesureMs

    /**
     * Écart signé mesuré : la position sur la piste sortante au départ moins [prevuMs]. Positif ⇒ on est
     * au-delà de la borne prévue.
     */
    fun ecartMs(positionSortantAuDepartMs: Long, prevuMs: Long): Long =
        positionSortantAuDepartMs - prevuMs
}
