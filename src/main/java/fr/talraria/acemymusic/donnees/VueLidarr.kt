package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.Lidarr
import fr.talraria.acemymusic.coeur.ReglagesLidarr

/**
 * Les réglages visuels Lidarr (Retrouver). La clé est considérée présente quand `adresse` et
 * `masquee` sont tous deux non nuls. `racine`, `qualite` et `metadonnees` sont les réglages
 * choisis. `regle` = le couple adresse/clé existe et les réglages sont complets.
 */
data class VueLidarr(
    val adresse: String? = null,
    val masquee: String? = null,
    val listes: Lidarr.Listes? = null,
    val racine: String? = null,
    val qualite: Int? = null,
    val metadonnees: Int? = null,
    val recherche: Boolean = true,
    val enCours: Boolean = false,
    val message: String? = null,
    val erreur: Boolean = false,
) {
    /** Les réglages choisis, assemblés — `null` tant qu'il en manque un. */
    val reglages: ReglagesLidarr?
        get() = if (racine == null || qualite == null || metadonnees == null) null
        else ReglagesLidarr(racine, qualite, metadonnees, recherche)

    /** Vrai quand l'adresse, la clé et les réglages sont tous présents. */
    val regle: Boolean get() = adresse != null && masquee != null && reglages != null
}
