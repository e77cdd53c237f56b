package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.Json

object FichierJournal {

    /** Le journal garde sept jours d’entrées. */
    const val JOURS_GARDES = 7

    /** Nombre maximal d’entrées gardées. */
    const val ENTREES_MAX = 2000

    /** (De)sérialisation tolérante : clés inconnues ignorées, valeurs par défaut écrites, nulls omis. */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    /** En-tête du fichier : le titre sérialisé, ou un titre vide. */
    fun titre(t: TitreJournal?): String =
        json.encodeToString(TitreJournal.serializer(), t ?: TitreJournal())

    /** Bloc-titre lu, ou null s’il est illisible ou vide. */
    fun lireTitre(texte: String): TitreJournal? = runCatching {
        // Any parse failure gives null instead of throwing. A title whose titre and id are both
        // empty is also treated as unreadable.
        json.decodeFromString(TitreJournal.serializer(), texte)
    }.getOrNull()?.takeIf { it.titre.isNotEmpty() || it.id.isNotEmpty() }

    /** Une entrée sur une ligne JSON. */
    fun ligne(e: EntreeJournal): String = json.encodeToString(EntreeJournal.serializer(), e)

    /** Texte complet du fichier : une ligne par entrée. */
    fun texte(entrees: List<EntreeJournal>): String = buildString {
        // Every entry ends with a newline, the last one too, so lire() sees one JSON object per
        // line.
        for (e in entrees) append(ligne(e)).append('\n')
    }

    /** Relit un journal écrit par [ligne]/[texte] ; lignes vides ou illisibles ignorées. */
    fun lire(texte: String): List<EntreeJournal> =
        texte.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { runCatching { json.decodeFromString(EntreeJournal.serializer(), it) }.getOrNull() }
            .toList()

    /** Entrées des [jours] derniers jours, triées par date, au plus les [max] plus récentes. */
    fun garder(entrees: List<EntreeJournal>, maintenantMs: Long, jours: Int = JOURS_GARDES, max: Int = ENTREES_MAX): List<EntreeJournal> =
        entrees.filter { it.quand >= maintenantMs - jours * JOUR_MS }.sortedBy { it.quand }.takeLast(max)

    /**
     * One day is 86,400,000 ms, so seven days is 604,800,000 ms. An entry exactly at that limit is
     * kept. Sorting is oldest first, so takeLast keeps the newest.
     */
    private const val JOUR_MS = 24L * 3600 * 1000
}
