package fr.talraria.acemymusic.coeur

object MusicBrainz {

    /**
     * Lowercase hex only; an uppercase MBID is rejected.
     */
    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    // User-Agent identifiant l'application, sa version et un contact.
    fun userAgent(version: String) = "ace-mymusic-android/$version ( contact@mail.example )"

    // URL de recherche d'enregistrements (recording) par artiste et titre, 5 résultats au format JSON.
    fun urlRecherche(artiste: String, titre: String): String {
        // Backslashes become spaces so they cannot escape characters in the search query.
        val q = ArtistesDiffuses.requete(artiste.replace("\\", " "), titre.replace("\\", " "))
        return "https://musicbrainz.org/ws/2/recording/?query=" + UrlOutils.encoder(q) + "&fmt=json&limit=5"
    }

    // Pochette (version 250 px) du groupe de parutions.
    fun urlImage(releaseGroup: String): String = "https://coverartarchive.org/release-group/$releaseGroup/front-250"

    // MBID des groupes de parutions candidats, dans l'ordre de candidatsMbid.
    fun candidats(texte: String, artiste: String): List<String> =
        candidatsMbid(texte, artiste).map { it.first }

    // Paires (MBID du groupe de parutions, MBID de l'enregistrement ou null) tirées de la réponse
    // MusicBrainz : au plus 3, sans doublon de groupe, les mieux classées par Parutions en premier.
    fun candidatsMbid(texte: String, artiste: String, titre: String = ""): List<Pair<String, String?>> {
        // An unparsable or non-object response, or one with no recordings, gives an empty list.
        val racine = analyser(texte)?.objet()
        val enregistrements = racine?.get("recordings")?.liste().orEmpty()
        val cartes = Recherche.normaliser(artiste)
        data class Cand(val ordre: Int, val label: String, val mbid: String?)
        val cands = mutableListOf<Cand>()
        for (e in enregistrements) {
            val r = e.objet() ?: continue
            // Seuil de score (sur 100) en dessous duquel l'enregistrement est ignoré.
            if ((r.entier("score") ?: 0L) < 80L) continue
            val noms = (r["artist-credit"]?.liste() ?: emptyList())
                .joinToString(" ") { it.objet()?.texte("name").orEmpty() }
            // If either normalised side is empty, the artist check below is skipped.
            val n = Recherche.normaliser(noms)
            // Artistes crédités incompatibles avec l'artiste cherché : enregistrement écarté.
            if (cartes.isNotEmpty() && n.isNotEmpty() && !n.contains(cartes)
                && !cartes.contains(n) && !ArtistesDiffuses.contientTous(artiste, noms)) continue
            // MBID de l'enregistrement, null s'il est absent ou mal formé.
            val rid = r.texte("id")?.takeIf { MBID.matches(it) }
            // Parutions de l'enregistrement, dans l'ordre de Parutions.classer.
            for ((i, p) in Parutions.classer(r, artiste, titre).withIndex()) {
                // MBID du groupe de parutions de cette parution.
                val rgMbid = p["release-group"]?.objet().texte("id")?.takeIf { MBID.matches(it) }
                // A release without a valid group MBID is skipped; the recording MBID may still be
                // null.
                if (rgMbid != null) cands.add(Cand(i, rgMbid, rid))
            }
        }
        // The sort is stable and `ordre` is the rank inside each recording, so every recording's
        // best release comes before any second-best. distinctBy keeps the first pair per group.
        // Example: A gives (rg1, rg2) and B gives (rg2, rg3), which yields rg1/A, rg2/B, rg3/B.
        return cands.sortedBy { it.ordre }                           // meilleures parutions en premier
            .map { it.label to it.mbid }                             // (mbid release-group, mbid recording)
            .distinctBy { it.first }                                 // déduplication sur le mbid release-group
            .take(3)
    }
}
