package fr.talraria.acemymusic.donnees

import androidx.room.Entity
import androidx.room.PrimaryKey

// Un titre en attente de rattachement, retenu depuis l'instant `depuis`.
@Entity(tableName = "attentes")
data class AttenteRattachement(
    @PrimaryKey val cle: String,
    val artiste: String,
    val titre: String,
    val depuis: Long,
    // Appli concernée par l'attente.
    val appli: String = "",
)
