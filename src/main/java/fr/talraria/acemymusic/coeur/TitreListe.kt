package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Un titre référencé dans une liste : la clé + de quoi l'afficher et le retrouver.
 */
@Serializable
data class TitreListe(
    val artiste: String,
    val titre: String,
    val album: String = "",
    val dureeMs: Long = 0,
) {
    /**
     * Recomputed on each read and not serialized; album and duration never change the key.
     */
    val cle: String get() = CleTitre.cleAime(artiste, titre)

    companion object {
        fun de(f: FicheBiblio): TitreListe {
            // Artist and title come from identite, not from separate fields of the record.
            val (a, t) = f.identite
            return TitreListe(a, t, f.album, f.dureeMs)
        }
    }
}
