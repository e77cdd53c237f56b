/*
 * Room access to the valides table: read every validated title, or insert one, replacing any row
 * with the same cle.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ValidesDao {
    @Query("SELECT * FROM valides")
    fun tous(): List<TitreValide>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun ajouter(t: TitreValide)
}
