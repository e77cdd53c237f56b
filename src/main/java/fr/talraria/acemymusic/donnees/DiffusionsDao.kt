package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Acces SQLite aux diffusions de "Ma Radio".
 */
@Dao
interface DiffusionsDao {

    /**
     * With Room's default conflict strategy, an insert that breaks a table constraint throws
     * instead of replacing the existing row.
     */
    @Insert
    fun ajouter(d: DiffusionMaRadio)

    /**
     * Newest first, the reverse of entre(); rows with equal timestamps come back in no set order.
     */
    @Query("SELECT * FROM diffusions_ma_radio ORDER BY le DESC")
    fun toutes(): List<DiffusionMaRadio>

    /** Diffusions comprises dans l'intervalle [de ; a], du plus ancien au plus
     *  recent. */
    @Query("SELECT * FROM diffusions_ma_radio WHERE le >= :de AND le <= :a ORDER BY le ASC")
    fun entre(de: Long, a: Long): List<DiffusionMaRadio>

    /** Identifiants des diffusions sans empreinte. */
    @Query("SELECT id FROM diffusions_ma_radio WHERE cleAudio IS NULL")
    fun idsSansCle(): List<String>

    /** Donne une empreinte a une diffusion qui n'en a pas. N'ecrase jamais une
     *  empreinte. */
    @Query("UPDATE diffusions_ma_radio SET cleAudio = :cle WHERE id = :id AND cleAudio IS NULL")
    fun fixerCle(id: String, cle: String): Int

    /**
     * Passage d'une empreinte a une autre pour toutes les diffusions d'un
     * morceau, afin qu'elles restent rattachees a la nouvelle cle.
     */
    @Query("UPDATE diffusions_ma_radio SET cleAudio = :apres WHERE cleAudio = :avant")
    fun remplacerCle(avant: String, apres: String): Int

    /** Supprime les diffusions plus anciennes que [avant] (ms) ; renvoie le nombre effacees. */
    @Query("DELETE FROM diffusions_ma_radio WHERE le < :avant")
    fun purger(avant: Long): Int
}
