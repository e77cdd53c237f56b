package fr.talraria.acemymusic.donnees

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** Accès à la table `fichiers` — l'index local. */
@Dao
interface FichiersDao {
    /**
     * REPLACE drops any row with the same primary key and inserts the new one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun ecrire(l: List<FichierIndexe>)

    /**
     * Application des deux sens de la synchronisation : toutes les
     * suppressions et écritures d'une étape tiennent dans UNE transaction.
     */
    @Transaction
    fun appliquer(ecrits: List<FichierIndexe>, retires: List<Long>) {
        // par blocs de 500, tous dans la même transaction.
        retires.chunked(500).forEach { retirer(it) }
        // Removals run first, so an id present in both lists ends up written, not deleted. Blocks
        // of 500 keep each IN list under SQLite's default limit of 999 bound parameters.
        ecrits.chunked(500).forEach { ecrire(it) }
    }

    @Query("SELECT * FROM fichiers ORDER BY nom")
    fun tous(): List<FichierIndexe>

    @Query("SELECT * FROM fichiers WHERE id = :id")
    fun un(id: Long): FichierIndexe?

    @Query("SELECT COUNT(*) FROM fichiers")
    fun nombre(): Int

    @Query("UPDATE fichiers SET dernier_ecoute = :le WHERE id = :id")
    fun ecoute(id: Long, le: Long)

    /**
     * All analysis columns are set together; a null argument clears its column.
     */
    @Query("UPDATE fichiers SET bpm = :bpm, bpm_confiance = :confiance, lufs = :lufs, replay_gain_db = :gain, crete_dbfs = :crete, analyse_a_jour = :sha WHERE id = :id")
    fun majAnalyse(id: Long, bpm: Double?, confiance: Double?, lufs: Double?, gain: Double?, crete: Double?, sha: String?)

    @Query("UPDATE fichiers SET md5 = :sha WHERE id = :id")
    fun majSha(id: Long, sha: String?)

    @Query("UPDATE fichiers SET cle = :cle, taille = :taille, modifie = :modifie, cle_a_jour = :sha WHERE id = :id")
    fun majCle(id: Long, taille: Long, modifie: Long, cle: String?, sha: String?)

    /**
     * Matched by uri, not id: every row with that uri receives the same values, and no match
     * changes nothing.
     */
    @Query("UPDATE fichiers SET empreinte_acoustid = :empreinte, duree_acoustid = :duree, score_acoustid = :score, mbid_acoustid = :mbid WHERE uri = :uri")
    fun majEmpreinte(uri: String, empreinte: String?, duree: Int?, score: Double?, mbid: String?)

    @Query("UPDATE fichiers SET qualite = :qualite WHERE id = :id")
    fun majQualite(id: Long, qualite: String?)

    /** Remplace la clé d'un fichier dans l'index, si elle vaut encore `avant`. */
    @Query("UPDATE fichiers SET cle = :apres WHERE id = :id AND cle = :avant")
    fun remplacerCle(id: Long, avant: String, apres: String): Int

    // Supprime toute la ligne.
    @Query("DELETE FROM fichiers WHERE id IN (:ids)")
    fun retirer(ids: List<Long>)
}
