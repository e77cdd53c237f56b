package fr.talraria.acemymusic.reseau

/**
Une réponse HTTP, [corps] sous forme de texte.

Métadonnées :
  - [etag] / [inchangee] : validation d'une ressource déjà connue ;
  - [retryAfter] (secondes) : délai demandé par le serveur ;
  - [entetes] / [cacheControl] : en-têtes de la réponse, pour le cache.
*/
data class Reponse(
    val code: Int,
    val corps: String,
    val etag: String? = null,
    val retryAfter: Long? = null,
    val entetes: Map<String, String> = emptyMap(),
    val cacheControl: String? = null,
    /** vrai quand la réponse vient du cache local, sans passer par le réseau */
    val depuisCache: Boolean = false,
    /** vrai quand la ressource n'a pas changé */
    val inchangee: Boolean = false,
) {
    /**
     * Only 2xx counts as success. A 304 gives false here even when inchangee is true.
     */
    val ok: Boolean get() = code in 200..299
}
