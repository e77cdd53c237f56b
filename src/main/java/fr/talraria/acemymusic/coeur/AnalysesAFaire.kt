package fr.talraria.acemymusic.coeur

/**
 * Quelles pistes méritent encore une analyse BPM : celles dont l'analyse n'est pas déjà faite.
 */
public object AnalysesAFaire {
  /** Les éléments non nuls de la paire (courante, suivante) pour lesquels [faite] est faux. */
  public fun <T : Any> pour(courant: T?, suivant: T?, faite: (T) -> Boolean): List<T> =
    listOfNotNull(courant, suivant).filterNot(faite)
}
