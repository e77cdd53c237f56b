package fr.talraria.acemymusic.coeur

/**
 * La proposition YouTube : le [CandidatYouTube] retenu [sur] (nul si aucun n'est retenu) et les
 * [meilleurs] candidats, chacun avec sa note.
 */
data class ChoixYouTube(val sur: CandidatYouTube?, val meilleurs: List<Pair<CandidatYouTube, Double>>)
