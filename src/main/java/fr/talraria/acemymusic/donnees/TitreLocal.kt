package fr.talraria.acemymusic.donnees

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une écoute enregistrée : un morceau (cle artiste+titre) sur une station.
 * [fin] est null par défaut, comme [methode].
 */
@Entity(tableName = "titres")
data class TitreLocal(
    @PrimaryKey(autoGenerate = true) val num: Long = 0,
    val station: String,
    val artiste: String,
    val titre: String,
    val cle: String,
    val debut: Long,
    val fin: Long? = null,
    val methode: String? = null,
    /** Provenance : "local" par défaut (entendu ici). */
    val origine: String = "local",
    /** URL de la pochette déjà connue. */
    val pochette: String? = null,
)
