/*
 * Moves the Room schema from 15 to 16 by creating passages_parles, keyed by cle; IF NOT EXISTS
 * lets the statement run without error when the table is already present.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration Room 15 → 16 : crée la table `passages_parles`.
 */
object MigrationRoomPassagesParles {
    /** Création de la table `passages_parles`. */
    const val SQL = "CREATE TABLE IF NOT EXISTS `passages_parles` (`cle` TEXT NOT NULL, `version` INTEGER NOT NULL, `finOuverture` REAL, `debutFermeture` REAL, `le` INTEGER NOT NULL, PRIMARY KEY(`cle`))"

    val MIGRATION_15_16: Migration = object : Migration(15, 16) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(SQL)
        }
    }
}
