/*
 * Room access to the analyses_son table: load every row, upsert rows by key, count rows.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface AnalysesSonDao {

    @Query("SELECT * FROM analyses_son")
    fun tout(): List<AnalyseSonLocale>

    /**
     * Rows whose key already exists are replaced; the others are inserted.
     */
    @Upsert
    fun ranger(l: List<AnalyseSonLocale>)

    @Query("SELECT COUNT(*) FROM analyses_son")
    fun nombreAnalyses(): Int
}
