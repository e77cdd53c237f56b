package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.AppartenanceEmpreinte

/**
 * Etat de l'appartenance empreinte d'un fichier : un resultat connu, ou
 * l'impossibilite de le connaitre.
 */
sealed interface EtatAppartenance {
    /** Resultat connu. */
    data class Connu(
        val resultat: AppartenanceEmpreinte.Resultat,
        val le: Long,
        /** Servi depuis le cache. */
        val depuisCache: Boolean,
    ) : EtatAppartenance

    /** Non teste : la raison s'affiche. */
    data class Impossible(val message: String) : EtatAppartenance
}
