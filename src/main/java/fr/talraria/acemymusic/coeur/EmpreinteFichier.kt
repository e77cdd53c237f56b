package fr.talraria.acemymusic.coeur

import fr.talraria.acemymusic.coeur.chromaprint.CompressionChromaprint
import kotlinx.serialization.Serializable

/**
 * L'empreinte Chromaprint compressée d'un fichier, repéré par son SHA-256,
 * et le résultat de la recherche si elle a été faite.
 */
@Serializable
data class EmpreinteFichier(
    val sha256: String,
    val empreinte: String,
    val duree: Int,
    val secondes: Double,
    val calculeLe: Long,
    val score: Double? = null,
    val recordingMbid: String? = null,
    val cherche: Long = 0L
) {
    /** La suite des 32 bits, ou rien si l'empreinte est inutilisable. */
    fun brute(): IntArray? = CompressionChromaprint.decompresser(empreinte)?.second
}
