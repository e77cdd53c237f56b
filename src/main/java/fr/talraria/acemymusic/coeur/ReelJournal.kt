package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Part locale de ce que le dispositif a réellement observé pour un reel. Champs tout-optionnels :
 * seuls ceux qui diffèrent de leur valeur par défaut sont émis, sauf si l'encodeur demande les
 * valeurs par défaut. Les champs booléens ne sont donc émis que quand ils sont vrais, et les
 * mesures chiffrées (ms) que lorsqu'elles ont été posées.
 */
@Serializable
data class ReelJournal(
    /** La promesse `fondu` a été tenue. */
    val fondu: Boolean = false,
    /** Durée du reel (ms), null si inconnue. */
    val dureeMs: Long? = null,
    /** Écart constaté au point de fin (ms), null si non mesuré. */
    val ecartPointMs: Long? = null,
    /** Enchaînement sec constaté. */
    val sec: Boolean = false,
    /** Coupure nette constatée. */
    val coupure: Boolean = false,
    /** Silence entendu (ms), null si non mesuré. */
    val blancEntenduMs: Long? = null,
    /** Retard de préchargement (ms), null si non mesuré. */
    val retardPrechargementMs: Long? = null,
    /** Retard de préchargement sans fondu (ms), null sinon. */
    val retardEnAttente: Long? = null,
    /** Le préchargement a été analysé en fond. */
    val analyseEnFond: Boolean = false,
)
