package fr.talraria.acemymusic.donnees

/**
 * Remplace l'URI des associations locales portant une des `cles` par `nouvelle`.
 * Un échec sur une clé est ignoré et n'empêche pas de traiter les suivantes.
 */
internal fun IndexMusiqueLocale.remplacerAssociations(cles: Set<String>, nouvelle: String) {
    for (cle in cles) {
        runCatching {
            // Keys with no association are skipped, and only the uri field changes.
            local.association(cle)?.let { local.retablir(it.copy(uri = nouvelle)) }
        }
    }
}
