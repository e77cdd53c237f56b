package fr.talraria.acemymusic.coeur

/** Construction des liens YouTube Music pour une playlist AceMyMusic (URL, liste de vidéos, recherche). */
object YouTubeMusic {
    // Paquet de l'application YouTube Music.
    const val PAQUET = "com.google.android.apps.youtube.music"

    // Nombre maximal d'identifiants par lien /watch_videos.
    const val PAR_LIEN = 50

    /** Identifiant de vidéo YouTube : 11 caractères parmi lettres, chiffres, '_' et '-'. */
    val ID_VIDEO = Regex("^[A-Za-z0-9_-]{11}$")

    // Hôtes reconnus comme liens YouTube (dont les liens courts youtu.be).
    private val HOTES = setOf(
        "music.youtube.com", "www.youtube.com", "youtube.com", "m.youtube.com", "youtu.be", "www.youtu.be"
    )

    /**
     * Extrait un identifiant de vidéo valide du TEXTE partagé (URL nue ou phrase contenant
     * l'URL). null si aucun lien YouTube.
     */
    fun analyserLien(texte: String?): String? {
        // Null text gives null. The first http(s) URL found is used; without one, the whole
        // trimmed text must itself start with a scheme to match below.
        val cible = texte?.trim()?.let { t ->
            Regex("https?://\\S+").find(t)?.value ?: t
        } ?: return null
        // The host is everything up to the first '/', '?' or '#'.
        val m = Regex("^https?://([^/?#]+)(/[^?#]*)?(\\?[^#]*)?").find(cible) ?: return null
        val hote = m.groupValues[1].lowercase()
        // Exact match after lowercasing, so subdomains outside the set are rejected.
        if (hote !in HOTES) return null
        val chemin = m.groupValues[2]
        val requete = m.groupValues[3].removePrefix("?")
        // youtu.be takes the first path segment. Other hosts accept only /watch, taking the first
        // v= parameter without URL-decoding.
        val id = when {
            // youtu.be/<id> : identifiant en chemin (pas en paramètre v).
            hote.endsWith("youtu.be") -> chemin.removePrefix("/").substringBefore('/')
            chemin == "/watch" -> requete.split('&').firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
            else -> null
        }
        // Any candidate that is not exactly 11 allowed characters, empty included, gives null.
        return id.takeIf { it != null && ID_VIDEO.matches(it) }
    }

    /** Lien universel (https) vers une vidéo YouTube Music donnée. */
    fun urlWatch(id: String) = "https://music.youtube.com/watch?v=$id"

    /** Lien à ouvrir pour un morceau : la page de la vidéo si son identifiant est valide, sinon une recherche. */
    fun url(t: TitreAime) = t.youtube?.takeIf { ID_VIDEO.matches(it) }?.let { urlWatch(it) }
        ?: urlRecherche(t.artiste, t.titre)

    /**
     * Liens universels `watch_videos?video_ids=` chargeant la liste des vidéos valides,
     * par paquets de [PAR_LIEN] identifiants (plusieurs liens si besoin).
     */
    fun liensListe(ids: List<String>, hote: String = "www.youtube.com"): List<String> =
        ids.filter { it.matches(ID_VIDEO) }
            .chunked(PAR_LIEN)
            .map { "https://$hote/watch_videos?video_ids=${it.joinToString(",")}" }

    /** Requête de recherche pour un morceau. */
    private fun requete(artiste: String, titre: String) = RequeteMorceau.texte(artiste, titre)

    /** URL de RECHERCHE YouTube Music pour un morceau (espaces encodés en %20). */
    fun urlRecherche(artiste: String, titre: String): String =
        "https://music.youtube.com/search?q=" +
            UrlOutils.encoder(requete(artiste, titre)).replace("+", "%20")
}
