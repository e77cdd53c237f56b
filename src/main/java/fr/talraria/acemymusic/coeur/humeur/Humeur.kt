package fr.talraria.acemymusic.coeur.humeur

import kotlinx.serialization.Serializable

/**
 * Une humeur : critères de sélection, ordre de lecture et réglages de session.
 *
 * Deux types :
 *  - Humeur créée par l'utilisateur ([livree] = false).
 *  - Humeur livrée avec l'appli ([livree] = true), déclinable par copie ([copieDe]).
 *
 * Le titre affiché est calculé, pas stocké.
 */
@Serializable
data class Humeur(
    val id: String,
    val nom: String,
    val criteres: CriteresHumeur = CriteresHumeur(),
    val ordre: OrdreHumeur = OrdreHumeur.ALEATOIRE_PONDERE,

    /** Durée cible en minutes, null = pas de durée déclarée. */
    val dureeMin: Int? = null,

    /** Heure cible, sous forme de texte. */
    val heureCible: String? = null,

    /** Instant de départ de la session en cours sur cette humeur, null si aucun. */
    val depart: Long? = null,

    val livree: Boolean = false,

    /** Identifiant de l'humeur dont cette humeur est la copie. */
    val copieDe: String? = null,

    val description: String = "",
) {
    /** Titre calculé à partir du nom de l'humeur. */
    val titreAffiche: String get() = "Mon mix · $nom"
}
