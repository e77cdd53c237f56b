package fr.talraria.acemymusic.coeur.duree

import kotlinx.serialization.Serializable

/**
 * Ce que la sonde a mesuré pour un fichier : la durée annoncée, la durée réelle du son présent
 * ([reelleMs], null si rien n'a pu être lu), celle que dit l'en-tête ([enteteMs]) et si la fin est
 * coupée. [reparation] est le code d'une [ReparationDuree] possible ici ; [raison] dit pourquoi la
 * mesure n'a pas abouti.
 *
 * Le cas n'est jamais écrit : il est déduit à la lecture par [RegleDuree.classer].
 */
@Serializable
data class MesureDuree(
    val annonceMs: Long,
    val reelleMs: Long?,
    val enteteMs: Long? = null,
    val finCoupee: Boolean = false,
    val reparation: String? = null,
    val raison: String? = null,
) {
    /** Le cas de durée déduit de la mesure, null si tout concorde. */
    val cas: CasDuree? get() = RegleDuree.classer(annonceMs, reelleMs, enteteMs, finCoupee)
}
