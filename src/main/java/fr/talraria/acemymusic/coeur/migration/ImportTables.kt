package fr.talraria.acemymusic.coeur.migration

import fr.talraria.contrat.mymusic1.Ndjson
import java.io.InputStream

/**
 * Écrivain idempotent sur la base cible : chaque ligne du fichier est fusionnée par sa clé.
 * Les colonnes inconnues de la table cible sont ignorées et relevées dans le résultat.
 */
class ImportTables(private val base: BaseCible) {

    data class Resultat(
        /** Lignes écrites ou fusionnées. */
        val lignes: Long,
        /** La table est inconnue du schéma cible. */
        val tableIgnoree: Boolean,
        /** Colonnes introuvables dans la table cible, donc ignorées. */
        val colonnesIgnorees: Set<String>,
    )

    /**
     * Read once per instance on first import; schema changes made afterwards are not seen by this
     * writer.
     */
    private val connues: Map<String, Set<String>> by lazy { base.colonnes() }

    fun importer(table: String, ndjson: InputStream): Resultat {
        // An unknown table returns before any transaction is opened, and the stream is not read.
        val colonnes = connues[table] ?: return Resultat(0, true, emptySet())
        var lignes = 0L
        val ignorees = mutableSetOf<String>()

        base.transaction {
            ndjson.bufferedReader().useLines { séquence ->
                séquence.filter { it.isNotBlank() }.forEach { ligne ->
                    val ligneNdjson = Ndjson.lire(ligne)
                    val utiles = linkedMapOf<String, Any?>()
                    for ((colonne, valeur) in ligneNdjson) {
                        // The ignored set grows across every line of the file, so a column is
                        // reported even if only one line carries it.
                        if (colonne in colonnes) utiles[colonne] = valeur else ignorees += colonne
                    }
                    // A line with no known column writes nothing and is not counted.
                    if (utiles.isEmpty()) return@forEach
                    // This one list fixes both the column order and the parameter order, keeping
                    // each value bound to its column.
                    val nomsColonnes = utiles.keys.toList()
                    val sql = buildString {
                        // REPLACE merges on the table key, so running the same file twice leaves
                        // the same rows.
                        append("INSERT OR REPLACE INTO `").append(table).append("` (")
                        append(nomsColonnes.joinToString(",") { "`$it`" })
                        append(") VALUES (")
                        append(nomsColonnes.joinToString(",") { "?" })
                        append(")")
                    }
                    base.executer(sql, nomsColonnes.map { utiles[it] })
                    lignes++
                }
            }
        }
        return Resultat(lignes, tableIgnoree = false, ignorees)
    }
}
