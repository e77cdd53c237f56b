package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Empreinte rapide (taille, date) + SHA-256. */
@Serializable
data class CheminTempo(val taille: Long, val mtime: Long, val sha256: String)
