package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.FicheBiblio

/**
 * Une fiche côté ménage : la fiche de la bibliothèque ([fiche]) complétée de ce que seul
 * le ménage lit (dossier, artiste d'album, genre, identité de contenu, empreinte et
 * verdicts d'écriture).
 */
data class FicheMenage(
    val fiche: FicheBiblio,
    /** Chemin relatif au dossier racine, "" à la racine même. */
    val dossier: String = "",
    val artisteAlbum: String? = null,
    val genre: String? = null,
    /** Identité de contenu, null tant qu'elle n'a pas été calculée. */
    val sha256: String? = null,
    /** Empreinte Chromaprint (points 32 bits), null tant qu'elle n'a pas été calculée. */
    val empreinte: IntArray? = null,
    /** Le morceau peut être réécrit. */
    val ecrivable: Boolean = true,
    /** Ses métadonnées sont accessibles en écriture ; par défaut, comme [ecrivable]. */
    val tagsEcrivables: Boolean = ecrivable,
    val vu: Long = 0,
    /** La question de la pochette est déjà tranchée. */
    val pochetteDecidee: Boolean = false,
    /** Morceau de durée hors norme. */
    val long: Boolean = false,
    /** Clé de l'exemplaire audio, null tant qu'elle n'a pas été calculée. */
    val cleAudio: String? = null,
) {
    /**
     * Delegates to the library fiche, so two entries in different folders can share an id yet stay
     * unequal.
     */
    val id get() = fiche.id

    /** Chemin complet du fichier relatif à la racine. */
    val chemin get() = if (dossier.isBlank()) fiche.nom else
        "${dossier.trimEnd('/')}/${fiche.nom}"

    /**
     * Égalité par contenu, sauf l'empreinte : on compare tout sauf [empreinte].
     */
    override fun equals(other: Any?): Boolean = other is FicheMenage &&
        other.fiche == fiche && other.dossier == dossier &&
        other.artisteAlbum == artisteAlbum && other.genre == genre &&
        other.sha256 == sha256 && other.ecrivable == ecrivable &&
        other.tagsEcrivables == tagsEcrivables &&
        other.pochetteDecidee == pochetteDecidee && other.vu == vu &&
        other.long == long && other.cleAudio == cleAudio

    /**
     * Hashes only fiche and dossier, both compared by equals, so equal fiches always share a hash.
     * The fingerprint stays out of both because an IntArray compares by identity.
     */
    override fun hashCode(): Int = 31 * fiche.hashCode() + dossier.hashCode()
}
