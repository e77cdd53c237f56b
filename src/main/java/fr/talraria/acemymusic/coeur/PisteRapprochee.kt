package fr.talraria.acemymusic.coeur

/**
 * Une piste après rapprochement : son état, le lien local retrouvé s’il y en a,
 * et la preuve de ce rapprochement.
 */
data class PisteRapprochee(
    val piste: PisteAlbum,
    val etat: EtatPiste,
    /** Chemin local de la correspondance, si retrouvée. */
    val fichier: String?,
    /** La preuve du rapprochement, si trouvé. */
    val par: PreuvePiste?,
)
