package fr.talraria.acemymusic.donnees

/** Un PC appairé : où le joindre, et son empreinte. */
data class PcAppaire(
    val hote: String,
    val port: Int,
    val empreinte: String,
    val nom: String,
    val appareil: String,
)
