package fr.talraria.acemymusic.coeur.importation

/** Ce qu'un lecteur a tiré d'un export : les enregistrements tels qu'ils sont dans le fichier. */
data class ExportLu(
    /** Le service lu. */
    val service: String,
    val aimes: List<TitreImporte> = emptyList(),
    val listes: List<ListeImportee> = emptyList(),
) {
    /**
     * Lists with no titles don't count, so an export of only empty lists is empty.
     */
    val vide: Boolean get() = aimes.isEmpty() && listes.all { it.titres.isEmpty() }
}
