package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AssociationsDao {
    /**
     * Adding under an existing cle replaces the whole row, including any identity fields left at
     * their defaults.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun ajouter(association: AssociationLocale)

    @Query("DELETE FROM associations WHERE cle = :cle")
    fun retirer(cle: String)

    @Query("SELECT * FROM associations")
    fun toutes(): List<AssociationLocale>

    @Query("SELECT * FROM associations WHERE cle = :cle")
    fun une(cle: String): AssociationLocale?

    /** Change la clé d'une association en conservant ses autres champs. `OR REPLACE` écrase une
     *  association existante sous la clé cible. */
    @Query("UPDATE OR REPLACE associations SET cle = :apres WHERE cle = :avant")
    fun remplacerCle(avant: String, apres: String): Int
}
