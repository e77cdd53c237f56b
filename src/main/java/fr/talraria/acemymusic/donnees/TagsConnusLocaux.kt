/*
 * Room migration from schema 14 to 15 that only adds the tags_connus table, so existing tables and
 * rows stay as they are.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Table [TagsConnusLocal] (mémoire persistante des titres identifiés, voir le
 * KDoc de l'entité) — migration 14→15 : additive. */
val MIGRATION_14_15 = object : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Columns must match TagsConnusLocal exactly, or Room's schema check after migration
        // fails.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `tags_connus` " +
                "(`id` INTEGER NOT NULL, `tags` TEXT NOT NULL, `le` INTEGER NOT NULL, PRIMARY KEY(`id`))"
        )
    }
}
