package fr.talraria.acemymusic.coeur

/** Un changement prévu (ou appliqué) sur un champ. */
data class ChangementTag(
    val champ: ChampTag,
    val avant: Any?,
    val apres: Any?,
) {
    /**
     * Computed on each access, so it always follows ChampTag.libelle.
     */
    val libelle: String get() = champ.libelle
}
