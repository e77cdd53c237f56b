package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** Accès en lecture, écriture et retrait des lignes à corriger. */
@Dao
interface ACorrigerDao {
    @Query("SELECT * FROM a_corriger ORDER BY artiste, morceau")
    fun toutes(): List<LigneACorriger>

    // Les retraits puis les écritures sont fractionnés par lots de 500.
    @Transaction
    fun appliquer(ecrites: List<LigneACorriger>, retirees: List<Long>) {
        // Removals run before writes, so an id that is both removed and written ends up present.
        // Batches of 500 keep each IN list within SQLite's bound-parameter limit; for example,
        // 1,200 ids make deletes of 500, 500 and 200. An empty list makes no call.
        retirees.chunked(500).forEach(::retirer)
        ecrites.chunked(500).forEach(::ecrire)
    }

    /**
     * A row whose key conflicts with an existing one replaces it rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun ecrire(lignes: List<LigneACorriger>)

    @Query("DELETE FROM a_corriger WHERE id_musical IN (:ids)")
    fun retirer(ids: List<Long>)
}
