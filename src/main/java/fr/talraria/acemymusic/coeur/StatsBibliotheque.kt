package fr.talraria.acemymusic.coeur

/**
 * Statistiques pures sur la bibliothèque de pistes.
 *
 * Aucune I/O : reçoit des [FicheBiblio], renvoie des nombres.
 */
object StatsBibliotheque {

    /** Année → décennie (1972 → 1970). `null` si absente ou aberrante. */
    fun decennie(annee: Int?): Int? =
        if (annee == null || annee !in 1900..2100) null else (annee / 10) * 10

    @Suppress("kotlin:S107")
    fun calculer(
        fiches: List<FicheBiblio>,
        stationsDe: (FicheBiblio) -> Set<String>,
        aimesPresents: Int,
        aimesTotal: Int,
    ): Stats {
        // Nombre de fiches rattachées à chaque station.
        val parStation = HashMap<String, Int>()
        // stationsDe returns a Set, so a fiche adds at most 1 per station but counts toward every
        // station it belongs to.
        fiches.forEach { f -> stationsDe(f).forEach { parStation.merge(it, 1) { s, v -> s + v } } }

        // Negative durations and sizes count as zero in the totals. A blank format is grouped
        // under "?". Decades and sansAnnee use the same test, so the decade counts plus sansAnnee
        // always equal nombre.
        return Stats(
            nombre = fiches.size,
            dureeMs = fiches.sumOf { it.dureeMs.coerceAtLeast(0L) },
            octets = fiches.sumOf { it.taille.coerceAtLeast(0L) },
            formats = fiches
                .groupingBy { it.format.lowercase().ifBlank { "?" } }
                .eachCount()
                .toList()
                .sortedByDescending { (_, n) -> n },
            decennies = fiches.mapNotNull { decennie(it.annee) }
                .groupingBy { it }.eachCount().toList().sortedBy { (d, _) -> d },
            sansAnnee = fiches.count { decennie(it.annee) == null },
            stations = parStation.toList().sortedByDescending { (_, n) -> n },
            aimesPresents = aimesPresents,
            aimesTotal = aimesTotal,
            jamaisEcoutes = fiches.count { it.lectures == 0 },
            suspects = fiches.count { Qualite.suspect(Qualite.codes(it)) },
        )
    }

    /**
     * Garde les fiches dont la clé de recherche contient tous les termes de la
     * requête normalisée ; une requête vide renvoie toutes les fiches.
     */
    fun rechercher(fiches: List<FicheBiblio>, requete: String): List<FicheBiblio> {
        // Filtering blanks drops the empty pieces left by repeated or edge spaces.
        val termes = Recherche.normaliser(requete).split(' ').filter { it.isNotBlank() }
        if (termes.isEmpty()) return fiches
        // Terms match as substrings of the key, so "bea" keeps a key containing "beatles".
        return fiches.filter { f -> termes.all { it in f.cles.foin } }
    }

    data class Stats(
        val nombre: Int,
        val dureeMs: Long,
        val octets: Long,
        val formats: List<Pair<String, Int>>,
        val decennies: List<Pair<Int, Int>>,
        val sansAnnee: Int,
        val stations: List<Pair<String, Int>>,
        val aimesPresents: Int,
        val aimesTotal: Int,
        val jamaisEcoutes: Int,
        /** Fiches jugées suspectes par [Qualite.suspect]. */
        val suspects: Int,
    )
}
