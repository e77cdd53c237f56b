package fr.talraria.acemymusic.donnees

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import fr.talraria.acemymusic.coeur.DiffusionHistorique

/** Diffusion enregistrée, convertible en [DiffusionHistorique]. */
@Entity(tableName = "diffusions", indices = [Index("debut")])
data class DiffusionMaRadio(
    @PrimaryKey(autoGenerate = true) val n: Long = 0L,
    val debut: Long,
    val fin: Long?,
    val ecoute: Double?,
    val passe: Boolean,
    val entier: Boolean,
    val issue: String,
    val relatif: String,
    val nom: String,
    val id: String,
    val artiste: String,
    val titre: String,
    val album: String,
    val origine: String,
    @ColumnInfo(defaultValue = "''") val cle: String = "",
) {
    /** Convertit en entrée d'historique, chemin relatif et nom joints. */
    fun entree() = DiffusionHistorique(
        debut, fin, ecoute, issue, passe, entier, origine, artiste, titre, album,
        when {
            // With nom a.mp3, relatif Musique gives Musique/a.mp3, Musique/ gives the same path
            // without a doubled slash, and an empty relatif gives a.mp3 alone.
            relatif.isEmpty() -> nom
            relatif.endsWith("/") -> relatif + nom
            else -> "$relatif/$nom"
        },
    )
}
