/*
 * Room DAO over the attentes table: reads rows whose depuis is at or after a cutoff, inserts by
 * replacing any row with the same cle, and deletes rows by key or by age.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AttentesDao {
    @Query("SELECT * FROM attentes WHERE depuis >= :depuis")
    fun actives(depuis: Long): List<AttenteRattachement>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun ajouter(attente: AttenteRattachement)

    @Query("DELETE FROM attentes WHERE cle = :cle")
    fun retirer(cle: String)

    // Retire les attentes plus anciennes que `avant`.
    @Query("DELETE FROM attentes WHERE depuis < :avant")
    fun purger(avant: Long)
}
