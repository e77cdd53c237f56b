package fr.talraria.acemymusic.coeur

/**
 * Mix « mon mix de cette sélection » : les fichiers choisis voyagent dans l'id, sous la forme
 * `maradio-selection@<fichiers>`.
 */
object MaRadioSelection {
    /** Le nom affiché du mode. */
    const val NOM = "Mon mix de cette sélection"

    const val ID = "maradio-selection"
    private const val SEP = "@"

    /** Nombre maximal de fichiers gardés dans l'id. */
    const val MAX = 500

    /**
     * Duplicates go before the cap, so [5, 2, 5] gives "maradio-selection@5,2". An empty
     * collection still gives "maradio-selection@", which est() accepts with no files.
     */
    fun id(fichiers: Collection<Long>): String =
        "$ID$SEP${fichiers.distinct().take(MAX).joinToString(",")}"

    /**
     * The bare ID without "@" is not a selection.
     */
    fun est(id: String?): Boolean =
        MaRadio.normaliser(id)?.startsWith("$ID$SEP") == true

    /** Les fichiers portés par [id], ou vide si [id] n'est pas une sélection. */
    fun fichiers(id: String?): Set<Long> =
        MaRadio.normaliser(id)
            ?.takeIf { it.startsWith("$ID$SEP") }
            ?.substringAfter(SEP)
            ?.split(',')
            ?.mapNotNull { it.toLongOrNull() }
            ?.toSet()
            ?: emptySet()
}
