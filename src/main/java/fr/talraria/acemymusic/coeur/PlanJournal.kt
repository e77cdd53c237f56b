package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un plan d'enchainement rendu exploitable pour l'analyse des ecarts :
 * on y lit si la detection est partie, sur quoi elle s'est appuyee,
 * quelles ancres ont ete utilisees et quelle decision a ete prise, avec
 * sa raison.
 */
@Serializable
data class PlanJournal(
    val analyseSortant: Boolean = false,
    val analyseEntrant: Boolean = false,
    val blancFinSortantMs: Long? = null,
    val blancDebutEntrantMs: Long? = null,
    val bpmSortant: Double? = null,
    val bpmEntrant: Double? = null,
    val fonduPrevuMs: Long? = null,
    val sortieMs: Long? = null,
    val entreeMs: Long? = null,
    val raison: String? = null,
    val decision: String? = null,
    val cas: String? = null,
    val sonieSortantLufs: Double? = null,
    val sonieEntrantLufs: Double? = null,
    val ecartLu: Double? = null,
    val gainSortantDb: Double? = null,
    val gainEntrantDb: Double? = null,
    val limiteurSortant: Boolean? = null,
    val limiteurEntrant: Boolean? = null,
    val analyseEnFond: Boolean = false,
    // Nombre d'essais d'analyse de chaque morceau, pas un simple booleen.
    val tentativesSortant: Int = 0,
    val tentativesEntrant: Int = 0,
)
