package fr.talraria.acemymusic.ui

/** Fichier candidat à une brève écoute. */
internal class EcouteFichier(
    val id: Long,
    val uri: String,
    val dureeMs: Long,
    val nom: String,
)
