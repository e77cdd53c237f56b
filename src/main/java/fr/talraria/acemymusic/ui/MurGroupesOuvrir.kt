package fr.talraria.acemymusic.ui

/** Ouverture du groupe nomme [nom] au tap d'une tuile. */
class MurGroupesOuvrir(private val ouvrir: (String) -> Unit, private val nom: String) : () -> Unit {
  /**
   * Each tile keeps its own nom, fixed at construction.
   */
  override fun invoke() = ouvrir(nom)
}
