package fr.talraria.acemymusic.coeur

/**
 * Logique pure « Autres versions » : choisir les candidats à proposer pour un morceau.
 */
object AutresVersions {
    /** Nombre maximal de versions proposées. */
    const val MAX = 8

    /**
     * Trie les candidats : les vraies pistes en tête, puis par pertinence
     * (`RechercheYouTubeMusic.score`), puis par titre le plus court. Garde les [MAX] premiers et
     * garantit la présence de la version courante.
     */
    fun liste(
        artiste: String,
        titre: String,
        candidats: List<CandidatYouTube>,
        actuelle: String?,
    ): List<VersionMorceau> {
        // Each candidate is scored once here, so the sort below does not recompute scores during
        // comparisons.
        val scores = candidats.map { it to RechercheYouTubeMusic.score(artiste, titre, it) }
        val tries = scores
            .sortedWith(
                compareBy<Pair<CandidatYouTube, Double>> { if (it.first.piste) 0 else 1 }
                    .thenByDescending { it.second }
                    .thenBy { it.first.titre.length },
            )
        // With fewer than MAX candidates, all of them are kept.
        var retenus = tries.take(MAX)
        // La version courante remplace le dernier retenu si elle n'y figure pas déjà.
        if (actuelle != null && retenus.none { it.first.videoId == actuelle }) {
            tries.firstOrNull { it.first.videoId == actuelle }?.let {
                // Dropping the last entry keeps the list at MAX or fewer. For example, with the
                // current version ranked tenth, ranks one to seven are kept and the current
                // version is added at the end.
                retenus = retenus.take(MAX - 1) + it
            }
        }
        // If actuelle is null, every version is marked as not current.
        return retenus.map { (c, s) -> VersionMorceau(c, s, c.videoId == actuelle) }
    }

    /** Texte de recherche du morceau (voir [RequeteMorceau]). */
    fun texteRecherche(artiste: String, titre: String): String = RequeteMorceau.texte(artiste, titre)
}
