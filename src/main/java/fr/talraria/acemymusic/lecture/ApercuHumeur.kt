package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.humeur.SelectionHumeur

/** Ce qu'une humeur sait de votre bibliothèque, **sans la jouer**. Calculé d'un coup par [ApercuHumeurs]. */
data class ApercuHumeur(
    /** Nombre de titres retenus pour l'humeur. */
    val nombre: Int,
    /** Palier d'élargissement appliqué ; sinon null. */
    val elargi: String?,
    /** Le manque rapporté par la sélection de l'humeur. */
    val manque: Int,
    /** Quelques identifiants tirés parmi les titres retenus (trois au plus). */
    val premiers: List<Long>,
    /** Titres du pool dont le tempo est connu. */
    val tempoConnu: Int = 0,
    /** Taille du pool : le dénominateur de [tempoConnu]. */
    val total: Int = 0,
) {
    /** Rien sur le téléphone pour cette humeur. */
    val rien: Boolean get() = SelectionHumeur.rienSurLeTelephone(nombre)
}
