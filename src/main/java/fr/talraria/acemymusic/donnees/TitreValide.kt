package fr.talraria.acemymusic.donnees

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Un titre validé par l'utilisateur, indexé par sa clé. */
@Entity(tableName = "valides")
data class TitreValide(
    @PrimaryKey val cle: String,
    val artiste: String,
    val titre: String,
    val station: String,
    val le: Long,
)
