/*
 * Declares the Room database kept in base-locale.db, with nine entity types and one abstract DAO
 * accessor for each data area. ouvrir builds it and registers the upgrade chain. When an older
 * file is opened, Room runs the registered migrations one after another from the file's version up
 * to 16. For example, a file at version 10 goes through 10→11, 11→12 and then onward. Most steps
 * are inline SQL in the companion. Step 7→8 runs statements held by CacheEmpreintes, and steps
 * 13→14 and 15→16 come from MigrationRoomMesures and MigrationRoomPassagesParles. Because
 * exportSchema is false, the SQL written here must agree with the entity classes, or Room's schema
 * check fails when the upgraded file is opened.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import fr.talraria.acemymusic.coeur.CacheEmpreintes

/**
 * Base locale de l'appli, dans le fichier `base-locale.db` : associations, fichiers analysés,
 * attentes, titres validés, analyses du son et passages parlés. Le schéma évolue par
 * [migrations][Migration] successives.
 */
@Database(
    entities = [AssociationLocale::class, FichierIndexe::class, AttenteRattachement::class,
        TitreValide::class, MorceauLocal::class, TagsConnusLocal::class, AnalyseSonLocale::class,
        LigneACorriger::class, PassageParleLocal::class],
    version = 16,
    exportSchema = false
)
/**
 * Room generates the concrete subclass at build time, and instances come from Room.databaseBuilder
 * in ouvrir.
 */
abstract class BaseLocale : RoomDatabase() {
    /**
     * Each accessor returns the Room-generated DAO, which runs its queries against this same
     * database.
     */
    abstract fun associations(): AssociationsDao
    abstract fun fichiers(): FichiersDao
    abstract fun attentes(): AttentesDao
    abstract fun valides(): ValidesDao
    abstract fun locaux(): LocauxDao
    abstract fun tagsConnus(): TagsConnusDao
    abstract fun analysesSon(): AnalysesSonDao
    abstract fun aCorriger(): ACorrigerDao
    abstract fun passagesParles(): PassagesParlesDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable, so existing rows in titres get NULL and no default is
                // needed.
                db.execSQL("ALTER TABLE titres ADD COLUMN pochette TEXT")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps this step from failing when the table is already there; cle
                // is the primary key.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `locaux` (" +
                        "`cle` TEXT NOT NULL, `morceau` INTEGER NOT NULL, " +
                        "`artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, PRIMARY KEY(`cle`))"
                )
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `associations` (" +
                        "`cle` TEXT NOT NULL, `uri` TEXT NOT NULL, `le` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`cle`))"
                )
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            // SQLite requires a default for a NOT NULL column added by ALTER TABLE, so every
            // existing association gets origine 'main'.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Provenance de l'association
                db.execSQL("ALTER TABLE associations ADD COLUMN `origine` TEXT NOT NULL DEFAULT 'main'")
                // La table des fichiers analysés
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `fichiers` (" +
                        "`id` INTEGER NOT NULL, `uri` TEXT NOT NULL, `nom` TEXT NOT NULL, " +
                        "`dossier` TEXT NOT NULL, `taille` INTEGER NOT NULL, " +
                        "`modifie` INTEGER NOT NULL, `dureeMs` INTEGER NOT NULL, " +
                        "`artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, " +
                        "`album` TEXT NOT NULL, `albumId` INTEGER, `annee` INTEGER, " +
                        "`cles` TEXT NOT NULL, `mime` TEXT, " +
                        "`format` TEXT NOT NULL, `debitKbps` INTEGER, `frequenceHz` INTEGER, " +
                        "`pochette` TEXT, `bpm` REAL, `bpmConfiance` REAL, " +
                        "`volumeLufs` REAL, `gainDb` REAL, `crete` REAL, " +
                        "`qualite` TEXT, `sha256` TEXT, `vu` INTEGER NOT NULL, " +
                        "`source` TEXT NOT NULL, PRIMARY KEY(`id`))"
                )
                // The name follows Room's index_<table>_<column> pattern, so it has to match the
                // index Room expects on the uri column of fichiers.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_fichiers_uri` ON `fichiers` (`uri`)"
                )
                // Les attentes de rattachement
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `attentes` (" +
                        "`cle` TEXT NOT NULL, `artiste` TEXT NOT NULL, " +
                        "`titre` TEXT NOT NULL, `depuis` INTEGER NOT NULL, " +
                        "`appli` TEXT NOT NULL, PRIMARY KEY(`cle`))"
                )
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Lectures et dernière lecture
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `lectures` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `derniereLecture` INTEGER")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `valides` (" +
                        "`cle` TEXT NOT NULL, `artiste` TEXT NOT NULL, " +
                        "`titre` TEXT NOT NULL, `station` TEXT NOT NULL, " +
                        "`le` INTEGER NOT NULL, PRIMARY KEY(`cle`))"
                )
            }
        }

        /**
         * Creates a_corriger, keyed by the same integer id type as fichiers.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Les fichiers à corriger
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `a_corriger` (" +
                        "`id` INTEGER NOT NULL, `raisons` TEXT NOT NULL, " +
                        "`etat` TEXT NOT NULL, `le` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))"
                )
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Runs the statements from CacheEmpreintes.MIGRATION_FICHIERS in list order, each
                // as its own execSQL call.
                CacheEmpreintes.MIGRATION_FICHIERS.forEach { db.execSQL(it) }
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Confiance et source de l'association
                db.execSQL("ALTER TABLE associations ADD COLUMN `confiance` TEXT NOT NULL DEFAULT 'sure'")
                db.execSQL("ALTER TABLE associations ADD COLUMN `source` TEXT NOT NULL DEFAULT 'main'")
                db.execSQL("UPDATE associations SET `source` = 'attente' WHERE origine = 'rattachement'")
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Les identifiants déjà connus du fichier
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `identifiants` TEXT")
            }
        }

        /**
         * All four columns are nullable, so existing files get NULL until they are analysed again.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `piste` TEXT")
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `disque` TEXT")
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `artisteAlbum` TEXT")
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `anneeAlbum` INTEGER")
            }
        }

        /**
         * cleAudio is added to both fichiers and associations. Only aRetrouver is NOT NULL, with
         * existing associations starting at 0.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE fichiers ADD COLUMN `cleAudio` TEXT")
                db.execSQL("ALTER TABLE associations ADD COLUMN `cleAudio` TEXT")
                db.execSQL("ALTER TABLE associations ADD COLUMN `dureeMs` INTEGER")
                db.execSQL("ALTER TABLE associations ADD COLUMN `mbid` TEXT")
                db.execSQL("ALTER TABLE associations ADD COLUMN `chromaprint` TEXT")
                db.execSQL("ALTER TABLE associations ADD COLUMN `aRetrouver` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Uses the shared SQL_ANALYSES_SON constant so the CREATE statement is written in only one
         * place.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Les analyses mesurées du son
                db.execSQL(SQL_ANALYSES_SON)
            }
        }

        /** Schéma de la table des analyses du son. */
        const val SQL_ANALYSES_SON = "CREATE TABLE IF NOT EXISTS `analyses_son` (`cle` TEXT NOT NULL, `code` TEXT, `version` INTEGER NOT NULL, `lufs` REAL, `crete` REAL, `dureeMs` INTEGER, `origine` TEXT NOT NULL, `le` INTEGER NOT NULL, `siteConnu` INTEGER NOT NULL, `siteDemandeLe` INTEGER NOT NULL, `pcConnu` INTEGER NOT NULL, `echecs` INTEGER NOT NULL, PRIMARY KEY(`cle`))"

        /**
         * Each call builds a new database object. Room picks migrations by their start and end
         * versions, not by their order in this list. No destructive fallback is set, so an upgrade
         * path with a gap makes Room throw when it opens the file. Room opens the file, and runs
         * any migrations, on first use rather than inside build().
         */
        fun ouvrir(context: Context): BaseLocale =
            Room.databaseBuilder(context, BaseLocale::class.java, "base-locale.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                    MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                    MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13,
                    MigrationRoomMesures.MIGRATION_13_14, MIGRATION_14_15,
                    MigrationRoomPassagesParles.MIGRATION_15_16)
                .build()
    }
}
