/*
 * Moves the Room schema from 13 to 14 by adding seven columns to analyses_son; the NOT NULL
 * columns get DEFAULT 0 so existing rows stay valid, while bpm, bpmConfiance and dureeReelleMs
 * stay nullable and read as null on old rows.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration Room 13 → 14 : mesures ajoutées à `analyses_son`.
 */
object MigrationRoomMesures {
    /** Colonnes ajoutées à `analyses_son`. */
    val SQL = listOf(
        "ALTER TABLE `analyses_son` ADD COLUMN `sv` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `analyses_son` ADD COLUMN `dv` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `analyses_son` ADD COLUMN `tv` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `analyses_son` ADD COLUMN `bpm` REAL",
        "ALTER TABLE `analyses_son` ADD COLUMN `bpmConfiance` REAL",
        "ALTER TABLE `analyses_son` ADD COLUMN `dureeReelleMs` INTEGER",
        "ALTER TABLE `analyses_son` ADD COLUMN `dureeRas` INTEGER NOT NULL DEFAULT 0",
    )

    val MIGRATION_13_14: Migration = object : Migration(13, 14) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The statements run one at a time, in list order.
            SQL.forEach(db::execSQL)
        }
    }
}
