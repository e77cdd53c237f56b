package fr.talraria.acemymusic.ui

/**
 * Entrée de la file, vue depuis l’interface : position, clé, titre, artiste et
 * drapeau [demande].
 */
data class EntreeFile(
  val index: Int,
  val cle: String,
  val titre: String,
  val artiste: String,
  val demande: Boolean,
)
