package fr.talraria.acemymusic.donnees

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Base de l'historique des diffusions de MaRadio.
 */
@Database(entities = [DiffusionMaRadio::class], version = 2, exportSchema = false)
abstract class BaseHistoriqueMaRadio : RoomDatabase() {
    /**
     * Only DAO here; this base holds just the DiffusionMaRadio table.
     */
    abstract fun diffusions(): DiffusionsDao
}
