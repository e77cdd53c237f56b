package fr.talraria.acemymusic.coeur

/** Résultat croisé PC ↔ appareil. */
data class Comparaison(
    val pcSeulement: List<String>,
    val appareilSeulement: List<String>,
    val doublons: List<Triple<String, String, String>>,
    val identiques: Int,
)
