/*
 * Room access to the locaux table: the local library's morceaux, read in full or replaced in one
 * transaction.
 */
package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface LocauxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun ajouterTous(l: List<MorceauLocal>)

    @Query("DELETE FROM locaux")
    fun vider()

    @Query("SELECT * FROM locaux")
    fun tous(): List<MorceauLocal>

    /** Remplace tout le contenu de la table par [l]. */
    @Transaction
    fun remplacer(l: List<MorceauLocal>) {
        vider()
        ajouterTous(l)
    }
}
