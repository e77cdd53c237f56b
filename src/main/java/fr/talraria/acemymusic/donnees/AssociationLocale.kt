package fr.talraria.acemymusic.donnees

import androidx.room.Entity
import androidx.room.PrimaryKey
import fr.talraria.acemymusic.coeur.IdentiteFichiers

/**
 * Association titre aimé → fichier local. La [cle] est la clé artiste-titre normalisée, [uri] l'adresse
 * de lecture du fichier et [le] l'horodatage de l'association.
 *
 * Identité du fichier : [cleAudio] est la clé audio, [dureeMs] la durée, [mbid]/[chromaprint] les empreintes.
 */
@Entity(tableName = "associations")
data class AssociationLocale(
    @PrimaryKey val cle: String,
    val uri: String,
    val le: Long,
    val origine: String = "main",
    /** Niveau de confiance de l'association, "sure" par défaut. */
    val confiance: String = "sure",
    /** Provenance des médias, "main" par défaut. */
    val source: String = "main",
    // ─── Identité du fichier ───
    val cleAudio: String? = null,
    val dureeMs: Long? = null,
    val mbid: String? = null,
    val chromaprint: String? = null,
    /** Vrai si le fichier doit être retrouvé. */
    val aRetrouver: Boolean = false,
) {
    /** Réf d'identité du fichier ; une uri vide devient null. */
    fun ref(): IdentiteFichiers.Ref =
        IdentiteFichiers.Ref(cleAudio, uri.ifEmpty { null }, dureeMs, mbid, chromaprint, aRetrouver)
}
