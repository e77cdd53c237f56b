package fr.talraria.acemymusic.coeur

/** Ma musique : la radio sur la musique locale. L'identifiant est une pseudo-station qui peut
 * porter la liste des fichiers retenus (`maradio-musique@1,2,3`), plafonnée à [MAX]. */
object LectureChezMoi {
    const val ID = "maradio-musique"
    const val NOM = "Ma musique"
    private const val SEP = "@"

    /** Au-delà, seuls les [MAX] premiers fichiers (distincts) sont gardés. */
    const val MAX = 200

    /**
     * distinct runs before take, so duplicates never use up the 200 slots, and first-seen order is
     * kept: [3, 1, 3] → "maradio-musique@3,1". An empty list gives a bare "@" suffix.
     */
    fun id(fichiers: List<Long>): String =
        "$ID$SEP" + fichiers.distinct().take(MAX).joinToString(",")

    /** true pour l'id nu (toute la musique locale) comme pour l'id avec liste de fichiers. */
    fun est(id: String?): Boolean {
        val a = id?.let { MaRadio.normaliser(it) } ?: return false
        // The separator is part of the prefix, so an id that only starts with the ID text is
        // rejected.
        return a == ID || a.startsWith("$ID$SEP")
    }

    /** Les fichiers portés par l'id (vide sinon). Les éléments illisibles sont ignorés. */
    fun fichiers(id: String?): List<Long> {
        val a = id?.let { MaRadio.normaliser(it) }?.takeIf { it.startsWith("$ID$SEP") } ?: return emptyList()
        // On read there is no MAX cap. An empty suffix yields no files.
        return a.substringAfter(SEP).split(',').mapNotNull { it.toLongOrNull() }
    }

    /** Mode local : rien à compléter ; sinon le nombre vient de [SautsMaRadio]. */
    fun aCompleter(stationId: String?, enAvance: Int, enAttente: Int = 0): Int =
        if (est(stationId)) 0 else SautsMaRadio.aAjouter(enAvance, enAttente)
}
