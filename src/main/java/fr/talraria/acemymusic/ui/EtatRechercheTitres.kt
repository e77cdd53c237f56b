package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.TitreTrouve

/**
 * Requête en cours (null si aucune), les titres locaux trouvés et le nombre de pages de titres locaux.
 */
data class EtatRechercheTitres(
    val requete: String? = null,
    val locaux: List<TitreTrouve> = emptyList(),
    val pagesLocaux: Int = 1,
)
