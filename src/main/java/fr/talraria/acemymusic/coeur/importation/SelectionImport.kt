package fr.talraria.acemymusic.coeur.importation

/**
 * Ce que l'utilisateur a choisi d'ajouter : des morceaux aimes et des
 * listes, par service source, dans l'ordre d'import.
 */
data class SelectionImport(
    /** Service source puis morceaux aimes choisis. */
    val aimes: List<Pair<String, List<TitreImporte>>>,
    /** Service source puis listes choisies, titres resolus. */
    val listes: List<Pair<String, ListeImportee>>,
)
