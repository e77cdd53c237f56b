package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/** Stock sérialisable des empreintes de fichiers, signatures, clés et chemins restant à calculer. */
@Serializable
data class StockEmpreintes(
    val version: Int = 1,
    val empreintes: Map<String, EmpreinteFichier> = emptyMap(),
    val signatures: Map<String, String> = emptyMap(),
    val aCalculer: List<String> = emptyList(),
    val cles: Map<String, String> = emptyMap(),
)
