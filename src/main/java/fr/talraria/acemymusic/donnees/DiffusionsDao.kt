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
     * Oldest first, the reverse of entre(); rows with equal timestamps come back in no set order.
     */
    @Query("SELECT * FROM diffusions ORDER BY debut")
    fun toutes(): List<DiffusionMaRadio>

    /** Diffusions comprises dans l'intervalle [de ; a[, de la plus recente a la
     *  plus ancienne. */
    @Query("SELECT * FROM diffusions WHERE debut >= :de AND debut < :a ORDER BY debut DESC")
    fun entre(de: Long, a: Long): List<DiffusionMaRadio>

    /** Identifiants des diffusions sans empreinte. */
    @Query("SELECT DISTINCT id FROM diffusions WHERE cle = '' AND id != ''")
    fun idsSansCle(): List<String>

    /** Donne une empreinte a une diffusion qui n'en a pas. N'ecrase jamais une
     *  empreinte. */
    @Query("UPDATE diffusions SET cle = :cle WHERE id = :id AND cle = ''")
    fun fixerCle(id: String, cle: String): Int

    /**
     * Passage d'une empreinte a une autre pour toutes les diffusions d'un
     * morceau, afin qu'elles restent rattachees a la nouvelle cle.
     */
    @Query("UPDATE diffusions SET cle = :apres WHERE cle = :avant")
    fun remplacerCle(avant: String, apres: String): Int

    /** Supprime les diffusions plus anciennes que [avant] (s) ; renvoie le nombre effacees. */
    @Query("DELETE FROM diffusions WHERE debut < :avant")
    fun purger(avant: Long): Int
}
