package fr.talraria.acemymusic.coeur.humeur

/**
 * L'ancre de fraîcheur de chaque fichier - pure.
 *
 * Un jour d'ajout qui concentre à lui seul une trop grande part de la
 * bibliothèque trahit un import de masse : pour ces fichiers, on prend la
 * date de modification. Sinon la date d'ajout est gardée telle quelle.
 * Sans aucune date valable, l'ancre vaut 0.
 */
object DateAjout {

    private const val JOUR_S = 24 * 60 * 60L

    /** Nombre minimal de fichiers d'un même jour pour qu'il soit un jour de masse. */
    private const val MASSE_MIN = 200

    /** Part minimale des fichiers datés qu'un seul jour doit peser pour être
     * un jour de masse. */
    private const val MASSE_PART = 0.40

    /** Chaque fichier → son ancre de fraîcheur corrigée. `fichiers` est
     * l'état complet, c'est lui qui donne la masse des jours. */
    fun resoudre(fichiers: List<DatesFichier>): Map<Long, Long> {
        val jourMasse = jourDeMasse(fichiers)
        return fichiers.associate { f ->
            val ancre = when {
                // Days count whole UTC days since epoch. An add date on a mass day falls back to
                // the modification date.
                f.ajoute > 0 && (f.ajoute / JOUR_S) !in jourMasse -> f.ajoute
                f.modifie > 0 -> f.modifie
                else -> 0L
            }
            // With duplicate ids, the last file wins.
            f.id to ancre
        }
    }

    /** Les jours (J = ajoute / 86400) de masse. Vide sous [MASSE_MIN]
     * fichiers datés. */
    internal fun jourDeMasse(fichiers: List<DatesFichier>): Set<Long> {
        val parJour = fichiers.filter { it.ajoute > 0 }
            .groupingBy { it.ajoute / JOUR_S }
            .eachCount()
        // The threshold is the larger of 200 and 40% of dated files. With 1 000 dated files it is
        // 400. With 300 it stays 200.
        val seuil = maxOf(MASSE_MIN.toDouble(), parJour.values.sum() * MASSE_PART)
        return parJour.filterValues { it >= seuil }.keys
    }
}
