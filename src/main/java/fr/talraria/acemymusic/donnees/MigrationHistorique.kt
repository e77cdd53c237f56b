package fr.talraria.acemymusic.donnees

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration de l'historique : version 1 → 2 (clé audio).
 */
object MigrationHistorique {

    /**
     * 1 → 2 : ajoute la colonne `cle` (TEXT NOT NULL, vide par défaut).
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        // Existing rows receive an empty key, because a NOT NULL column added by ALTER TABLE needs
        // a default.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "ALTER TABLE diffusions ADD COLUMN cle TEXT NOT NULL DEFAULT ''"
            )
        }
    }
}
