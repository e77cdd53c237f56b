/*
 * Room access to the tags_connus table: bulk save replacing rows that share an id, read every row,
 * and delete rows by a list of ids.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TagsConnusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun garder(connus: List<TagsConnusLocal>)

    @Query("SELECT * FROM tags_connus")
    fun tous(): List<TagsConnusLocal>

    @Query("DELETE FROM tags_connus WHERE id IN (:ids)")
    fun oublier(ids: List<Long>)
}
