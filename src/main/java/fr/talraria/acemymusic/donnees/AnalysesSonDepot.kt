package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.AnalyseSon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Les analyses locales: la table + une miroir en mémoire chargée à la demande.
 */
class AnalysesSonDepot(private val dao: () -> AnalysesSonDao) {

    /**
     * Null means the table has not been read yet, unlike an empty map.
     */
    private val _lignes = MutableStateFlow<Map<String, AnalyseSonLocale>?>(null)

    /** Les lignes chargées (null = pas encore lues). */
    val lignes: StateFlow<Map<String, AnalyseSonLocale>?> = _lignes.asStateFlow()

    /** La miroir, chargée au premier appel. */
    fun charger(): Map<String, AnalyseSonLocale> = _lignes.value ?: synchronized(this) {
        // Checked again under the lock so that concurrent first callers query the table only once.
        _lignes.value ?: dao().tout().associateBy { it.cle }.also { _lignes.value = it }
    }

    /**
     * Déplace une analyse rangée sous [avant] vers [apres]. Si [apres] a déjà une analyse, les
     * mesures de [avant] y sont intégrées par [MesuresCle.integrer]; sinon la ligne est juste
     * re-clefée.
     * @return nombre de migrations effectuées (0 ou 1).
     */
    fun remplacerCle(avant: String, apres: String): Int {
        val source = charger()[avant] ?: return 0
        val d = charger()[apres]
        if (d == null) {
            // The row under avant stays in the table and the mirror; only a copy under apres is
            // written.
            ranger(listOf(source.copy(cle = apres)))
            return 1
        }
        // A null merge counts as no migration and writes nothing.
        val fusion = MesuresCle.integrer(d, apres, MesuresCle.de(source), false) ?: return 0
        ranger(listOf(fusion))
        return 1
    }

    /** Range des lignes (remplacées par clé) et met la miroir à jour. */
    fun ranger(l: List<AnalyseSonLocale>) {
        // An empty list skips both the write and the lock.
        if (l.isEmpty()) return
        synchronized(this) {
            dao().ranger(l)
            // Rows in l override mirror entries with the same key. If the mirror was never loaded,
            // charger() reads the table here, after the write.
            _lignes.value = charger() + l.associateBy { it.cle }
        }
    }

    /** Lecture en mémoire seulement, sans passer par la base. */
    fun enMemoire(cle: String?): AnalyseSonLocale? = cle?.let { _lignes.value?.get(it) }

    /** Résultat d'une analyse faite (selon [PlanAnalysesSon.faite]) ou null, depuis la miroir. */
    fun de(cle: String?): AnalyseSon.Resultat? = cle?.let { _lignes.value?.get(it) }
        ?.takeIf(PlanAnalysesSon::faite)?.resultat
}
