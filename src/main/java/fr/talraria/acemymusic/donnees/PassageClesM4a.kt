package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.MigrationClesM4a

/**
 * Passe de migration des clés M4A : dresse la liste des clés à migrer, puis
 * traite chaque entrée selon [MigrationClesM4a.decider] (retirée, suivie, ou
 * relue via [recalculer]). La file est réécrite par lots de [parLot].
 *
 * Une entrée dont le recalcul échoue reste en file pour un passage suivant.
 */
class PassageClesM4a(
    private val lire: () -> MigrationClesM4a.Etat,
    private val ecrire: (MigrationClesM4a.Etat) -> Unit,
    private val toutes: () -> Collection<MigrationClesM4a.Fiche>,
    private val fiche: (Long) -> MigrationClesM4a.Fiche?,
    private val recalculer: (Long) -> String?,
    private val suivre: (Long, String, String) -> Unit,
    private val arret: () -> Boolean = { false },
    private val parLot: Int = 25,
) {
    data class Bilan(
        /** Fichiers relus ce passage (clé recalculée). */
        val relus: Int,
        /** Clé différente de la clé en file : suivie. */
        val suivis: Int,
        /** Retirés de la file (identifiant illisible ou décision de retrait). */
        val retires: Int,
        /** Restés en file. */
        val reste: Int,
    ) {
        /** Au moins une entrée a quitté la file ou a été relue. */
        val progres: Boolean get() = relus + suivis + retires > 0

    }

    /** Dresse la liste une fois (tant que la règle 2 n'est pas atteinte). */
    fun dresser(): MigrationClesM4a.Etat {
        // Once the stored state has reached rule 2, the list is reused as stored. Otherwise it is
        // rebuilt from every fiche and written out, so a later run resumes from the saved queue.
        lire().takeIf { it.regle >= 2 }?.let { return it }
        return MigrationClesM4a.dresser(toutes()).also(ecrire)
    }

    fun executer(): Bilan {
        var etat = dresser()
        var relus = 0
        var suivis = 0
        var retires = 0
        val faits = mutableListOf<String>()
        fun consigne() {
            if (faits.isNotEmpty()) {
                etat = MigrationClesM4a.retirer(etat, faits)
                ecrire(etat)
                faits.clear()
            }
        }

        // A copy is iterated because consigne() replaces etat during the loop.
        for ((idTexte, cleFigee) in etat.aMigrer.entries.toList()) {
            if (arret()) break
            // An id that does not parse as a number can never be looked up, so it leaves the
            // queue.
            val id = idTexte.toLongOrNull()
            if (id == null) {
                retires++
                faits += idTexte
                continue
            }
            when (val decision = MigrationClesM4a.decider(cleFigee, fiche(id))) {
                MigrationClesM4a.Decision.Retirer -> {
                    retires++
                    faits += idTexte
                }
                MigrationClesM4a.Decision.Relire -> {
                    // A null result or an exception keeps the entry out of faits, so it stays
                    // queued for a later pass.
                    val vraie = runCatching { recalculer(id) }.getOrNull() ?: continue // échec : reste en file
                    relus++
                    if (vraie != cleFigee) { suivre(id, cleFigee, vraie); suivis++ }
                    faits += idTexte
                }
                is MigrationClesM4a.Decision.Suivre -> {
                    suivre(id, cleFigee, decision.cle); suivis++; faits += idTexte
                }
            }
            // The queue is rewritten every parLot finished entries, so a stop or a crash loses at
            // most one unwritten batch.
            if (faits.size >= parLot) consigne()
        }
        consigne()
        // reste includes every entry left untouched after arret() broke the loop.
        return Bilan(relus, suivis, retires, etat.aMigrer.size)
    }
}
