package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.Comparaison
import fr.talraria.acemymusic.coeur.ImageTransfert
import fr.talraria.acemymusic.coeur.MusiqueTransfert

/**
 * Etat de la vue Transfert.
 * [occupe] est le message de l'operation en cours ; [progression]
 * la fraction ou null si indeterminee.
 */
data class EtatTransfert(
    val pc: PcAppaire? = null,
    val message: String? = null,
    val appairer: Boolean = true,
    val occupe: String? = null,
    val progression: Float? = null,
    val musiquesPc: List<MusiqueTransfert> = emptyList(),
    val musiquesAppareil: List<MusiqueTransfert> = emptyList(),
    val comparaison: Comparaison? = null,
    /** Vrai si l'inventaire du PC a été tronqué. */
    val tronque: Boolean = false,
    val calculEnCours: Boolean = false,
    // Images PC<->appareil.
    val imagesPc: List<ImageTransfert> = emptyList(),
    val imagesAppareil: List<ImageAppareil> = emptyList(),
    val conflits: List<ConflitImage> = emptyList(),
    val pasAvant: Long = 0L,
    val faits: Int = 0
)
