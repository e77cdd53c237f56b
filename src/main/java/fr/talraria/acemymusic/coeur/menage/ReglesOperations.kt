package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.Deplacement
import fr.talraria.acemymusic.coeur.EcritureFaite
import fr.talraria.acemymusic.coeur.Renommage

/**
 * Les règles du journal, pures : aucune ne touche aux fichiers.
 */
object ReglesOperations {

    /** Ce que le journal retient au plus. */
    const val MAX = 2000

    /** Le nombre des dernières séries d'écriture que le journal garde. */
    const val SERIES_SECOURS = 5

    /**
     * Cette écriture vue comme une opération annulable. Sa série vaut
     * par défaut sa seconde d'horodatage, en millisecondes.
     */
    fun depuisEcriture(e: EcritureFaite, serie: Long = e.le * 1000): Operation =
        Operation(
            serie = serie,
            le = e.le,
            nature = e.nature,
            id = e.id,
            nomAvant = e.nom,
            secours = e.secours,
            empreinteAvant = e.empreinteAvant,
            empreinteApres = e.empreinteApres,
            changements = e.changements,
            sources = e.sources,
            cleAvant = e.cleAvant,
            cleApres = e.cleApres,
        )

    /**
     * Les renommages, déplacements et écritures repris en opérations,
     * triés par date puis par série.
     */
    fun reprendre(
        renommages: List<Renommage>,
        deplacements: List<Deplacement>,
        ecritures: List<EcritureFaite>,
    ): List<Operation> {
        val noms = renommages.map {
            Operation(
                serie = if (it.serie > 0) it.serie else it.le / 60 * 60 * 1000,
                le = it.le, nature = "nom", id = it.id, nomAvant = it.ancien, nomApres = it.nouveau,
            )
        }
        val deps = deplacements.map {
            Operation(
                serie = if (it.serie > 0) it.serie else it.le * 1000,
                le = it.le, nature = "nom", id = it.id, nomAvant = it.nomAvant,
                dossierAvant = it.dossierAvant, nomApres = it.nomApres, dossierApres = it.dossierApres,
            )
        }
        val faites = ecritures.map(::depuisEcriture)
        // Operations with the same date are ordered by series.
        return (noms + deps + faites).sortedWith(compareBy({ it.le }, { it.serie }))
    }

    /**
     * On ajoute, puis on élague. Renvoie le journal qui reste et ce
     * qui tombe.
     */
    fun ajouter(
        journal: List<Operation>,
        nouvelles: List<Operation>,
        max: Int = MAX,
    ): Pair<List<Operation>, List<Operation>> {
        val total = journal + nouvelles
        // les séries les plus récentes, entières, tant que max le permet
        val parSerie = total.groupByTo(sortedMapOf()) { it.serie }
        val gardees = buildList<List<Operation>> {
            var n = 0
            // The map is sorted by ascending series, so this walks newest first; add(0) keeps the
            // result in ascending order.
            for (s in parSerie.values.reversed()) {
                // The newest series is always kept whole, even past max, and no series is ever
                // split. With max 2000 and a newest series of 2500 operations, those 2500 stay and
                // every older series drops.
                if (isNotEmpty() && n + s.size > max) break
                add(0, s); n += s.size
            }
        }.flatten()
        // seules les SERIES_SECOURS dernières séries d'écriture restent
        val ecritures = gardees.filter { it.ecriture }
        // Only write series older than the last SERIES_SECOURS are dropped; the non-write
        // operations of those series stay in the journal.
        val secourues = ecritures.map { it.serie }.distinct().sorted()
            .dropLast(SERIES_SECOURS).toSet()
        val elaguees = gardees.filterNot { it.ecriture && it.serie in secourues }
        // What drops is everything added that was not kept, whether it went by series or by write
        // pruning.
        return elaguees to total - elaguees.toSet()
    }

    /** La dernière série parmi les opérations de cette nature. */
    fun derniereSerie(journal: List<Operation>, nature: String): List<Operation> =
        derniereSerie(journal.filter { it.nature == nature })

    fun derniereSerie(journal: List<Operation>): List<Operation> {
        // An empty list gives an empty list; every operation sharing the highest series comes
        // back.
        val derniere = journal.maxByOrNull { it.serie } ?: return emptyList()
        return journal.filter { it.serie == derniere.serie }
    }

    fun retirer(journal: List<Operation>, annulees: Collection<Operation>): List<Operation> =
        journal - annulees.toSet()

    /**
     * L'ordre où l'on défait les noms d'une série : le plus récent
     * d'abord, une seule opération par fichier.
     */
    fun annulationNoms(serie: List<Operation>): List<Operation> =
        serie.filter { it.nature == "nom" }.reversed().distinctBy { it.id }

    /** La dernière écriture du journal sur ce fichier. */
    fun derniereEcriture(journal: List<Operation>, id: Long): Operation? =
        journal.lastOrNull { it.id == id && it.ecriture }

    /** Aucune opération du journal ne porte sur ce fichier. */
    fun jamaisCorrige(journal: List<Operation>, id: Long): Boolean =
        journal.none { it.id == id }

    fun libelle(serie: List<Operation>): String =
        serie.groupBy { it.nature }.entries.joinToString(", ") { (nature, ops) ->
            val n = ops.map { it.id }.distinct().size
            val s = if (n > 1) "s" else ""
            when (nature) {
                "nom" -> "$n nom$s"
                "duree" -> "$n durée$s réparée$s"
                "pochette" -> "$n pochette$s"
                "tags" -> "$n fichier${if (n > 1) "s" else ""} retagué$s"
                else -> "$n à la corbeille"
            }
        }

    /** Le nombre de fichiers distincts touchés depuis cette date. */
    fun corrigesDepuis(journal: List<Operation>, depuisS: Long): Int =
        journal.filter { it.le >= depuisS }.map { it.id }.distinct().size
}
