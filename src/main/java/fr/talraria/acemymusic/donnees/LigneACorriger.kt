package fr.talraria.acemymusic.donnees

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une ligne de la table `a_corriger` : un fichier ([id]) à corriger, ses [raisons] encodées,
 * le code de son [etat] et l'instant [le] où il a été noté.
 */
@Entity(tableName = "a_corriger")
data class LigneACorriger(
    @PrimaryKey val id: Long,
    val raisons: String,
    val etat: String,
    val le: Long,
)
