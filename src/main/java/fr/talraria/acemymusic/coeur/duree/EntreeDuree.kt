package fr.talraria.acemymusic.coeur.duree

import kotlinx.serialization.Serializable

/**
 * Un problème de durée noté pour un fichier, persisté entre les scans.
 *
 * L'entrée est ancrée sur l'empreinte du fichier ([id], [taille], [modifie]).
 *
 * On ne retient ici que le **résultat** du diagnostic ([annonceMs], [mesure]), jamais le cas
 * déduit.
 */
@Serializable
data class EntreeDuree(
    val id: Long,
    val taille: Long,
    val modifie: Long,
    val annonceMs: Long,
    val mesure: MesureDuree? = null,
)
