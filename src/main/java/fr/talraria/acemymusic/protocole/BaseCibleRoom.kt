/*
 * Adapts a Room-backed SupportSQLiteDatabase to BaseCible. colonnes lists the non-internal tables
 * with their column names, transaction wraps a block in one database transaction, and executer
 * runs a single statement with bound arguments.
 */
package fr.talraria.acemymusic.protocole

import androidx.sqlite.db.SupportSQLiteDatabase
import fr.talraria.acemymusic.coeur.migration.BaseCible

/**
 * Adaptateur : la vraie base si c'est Room.
 *
 * On relit le schéma dans `sqlite_master`, en ignorant les tables internes
 * de SQLite, d'Android et de Room.
 */
class BaseCibleRoom(private val db: SupportSQLiteDatabase) : BaseCible {

    override fun colonnes(): Map<String, Set<String>> {
        val tables = db.query(
            "SELECT name FROM sqlite_master WHERE type='table' " +
                "AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' AND name NOT LIKE 'room_%'",
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        return tables.associateWith { table ->
            db.query("PRAGMA table_info(`$table`)").use { c ->
                buildSet {
                    while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow("name")))
                }
            }
        }
    }

    override fun transaction(bloc: () -> Unit) {
        db.beginTransaction()
        try {
            bloc()
            // If bloc throws, this line is skipped, so endTransaction rolls back everything the
            // block wrote.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun executer(sql: String, args: List<Any?>) {
        // The list entries are bound to the statement's ? placeholders in order.
        db.execSQL(sql, args.toTypedArray())
    }
}
