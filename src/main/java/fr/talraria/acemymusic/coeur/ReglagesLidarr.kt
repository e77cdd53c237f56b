package fr.talraria.acemymusic.coeur

/**
 * Réglages Lidarr portés par l'écosystème.
 *
 * @param racine adresse de base de Lidarr.
 * @param qualite identifiant du profil de qualité appliqué aux ajouts.
 * @param metadonnees identifiant du profil de métadonnées appliqué aux ajouts.
 * @param recherche indique si les albums ajoutés sont aussi lancés à la recherche.
 */
data class ReglagesLidarr(
    val racine: String,
    val qualite: Int,
    val metadonnees: Int,
    val recherche: Boolean = true,
)
