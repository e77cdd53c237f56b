package fr.talraria.acemymusic.coeur

/**
 * Recherche de pochettes sur DuckDuckGo.
 *
 * On récupère jusqu'à [MAX_RESULTATS] résultats.
 *
 * Le jeton de session vqd nécessaire à l'API JSON se lit dans le HTML de la page de recherche, pas dans l'API.
 *
 * Logique pure → JVM. La coordination HTTP vit côté appelant.
 */
object DuckDuckGoImages {

    /** Cadence minimum entre deux requêtes vers DuckDuckGo, en ms. */
    const val INTERVALLE_MS: Long = 5000

    /** Durée pendant laquelle le vqd extrait de la page de recherche reste réutilisable, en ms. */
    const val VQD_DUREE_MS: Long = 5 * 60_000L

    /** Nombre maximum de résultats au-delà duquel la liste est tronquée. */
    const val MAX_RESULTATS = 30

    const val REFERER = "https://duckduckgo.com/"

    /** Construit l'URL de la page de recherche d'images, d'où se lit le vqd. */
    fun urlPage(q: String): String =
        "https://duckduckgo.com/?q=" + UrlOutils.encoder(q) + "&iax=images&ia=images"

    /** Construit l'URL JSON des résultats image d'une requête, avec le jeton [vqd]. */
    fun urlResultats(q: String, vqd: String): String =
        "https://duckduckgo.com/i.js?l=fr-fr&o=json&q=" + UrlOutils.encoder(q) +
            "&vqd=" + UrlOutils.encoder(vqd) + "&f=,,,,,&p=1"

    /** Construit le texte de recherche : artiste et titre, suivis de « cover ». */
    fun requete(artiste: String, titre: String): String =
        RequeteMorceau.texte(artiste, titre) + " cover"

    /**
     * Extrait le vqd depuis le HTML de la page de recherche. On tente les motifs de [VQD] dans l'ordre ;
     * seul le premier qui correspond est retenu.
     *
     * Renvoie null si aucun ne correspond ou si la valeur trouvée sort des bornes.
     */
    fun lireVqd(page: String): String? {
        // Order matters because the first pattern that matches decides. A value out of range then
        // gives null without trying the later patterns.
        for (regex in VQD) {
            val trouve = regex.find(page) ?: continue
            // The first pattern captures the quote in group 1, so the token is always the last
            // group.
            val valeur = trouve.groupValues.last()
            // Le vqd a une forme contrainte (chiffres et lettres, parfois tirets / underscores). On rejette ce qui sort des bornes.
            return valeur.takeIf { it.length in 4..200 }
        }
        return null
    }

    /**
     * Motifs pour extraire le vqd, testés dans cet ordre :
     *  1. `vqd="…"` ou `vqd='…'` ;
     *  2. `vqd: '…'` en JSON ou script inline ;
     *  3. `vqd=…&` (ou suivi d'un guillemet) dans une URL.
     */
    private val VQD = listOf(
        Regex("vqd=([\"'])([0-9A-Za-z_-]+)\\1"),
        Regex("vqd[\"']?\\s*:\\s*[\"']([0-9A-Za-z_-]+)[\"']"),
        Regex("vqd=([0-9][0-9A-Za-z_-]+)[&\"']"),
    )

    /**
     * Extrait la liste des images d'une réponse `i.js`. La structure JSON est de la forme :
     *  ```
     *  { "results": [ { "image": "https://…", "thumbnail": "https://…",
     *                  "width": 1200, "height": 1200, "source": "…",
     *                  "url": "https://…", "title": "..." } ] }
     *  ```
     * Renvoie une liste vide si la structure manque.
     */
    fun lireResultats(texte: String): List<ImageTrouvee> {
        // A root that is not an object, or a missing "results" array, yields an empty list.
        val racine = analyser(texte)?.objet() ?: return emptyList()
        val bruts = racine["results"]?.liste().orEmpty()
        val trouves = mutableListOf<ImageTrouvee>()
        for (noeud in bruts) {
            val o = noeud.objet() ?: continue
            // Les URL renvoyées par l'API sont parfois sans schéma (`//…`).
            val image = o.texte("image").https()
            val vignette = o.texte("thumbnail").https()
            // An entry needs at least an image or a thumbnail, so its deduplication key is never
            // null.
            if (image == null && vignette == null) continue
            // Zero or negative dimensions become null. The source is the domain of "url", else a
            // non-blank "source", else the domain of the image.
            trouves += ImageTrouvee(
                image,
                vignette,
                o.entier("width")?.toInt()?.takeIf { it > 0 },
                o.entier("height")?.toInt()?.takeIf { it > 0 },
                o.texte("url").domaineOu() ?: o.texte("source")?.takeIf { it.isNotBlank() } ?: image.domaineOu(),
                o.texte("title")?.take(200),
            )
        }
        // Dédoublonnage par URL d'image (à défaut, de vignette) : on retient la première.
        val vus = HashSet<String?>()
        // Deduplication runs before truncation, so up to MAX_RESULTATS distinct images are kept.
        // The index keeps the original order within each rank.
        return trouves
            .filter { vus.add(it.image ?: it.vignette) }
            .withIndex()
            // Pochettes probables d'abord, ordre d'origine sinon.
            .sortedWith(compareBy({ if (it.value.pochetteProbable) 0 else 1 }, { it.index }))
            .map { it.value }
            .take(MAX_RESULTATS)
    }

    private fun String?.https(): String? {
        val u = this?.trim() ?: return null
        val complet = if (u.startsWith("//")) "https:$u" else u
        return Adresses.httpsPublique(complet, 4_000)
    }

    private fun String?.domaineOu(): String? {
        val u = this ?: return null
        val hote = u.substringAfter("://", "")
            .substringBefore('/')
            .substringBefore(':')
            .removePrefix("www.")
        return hote.takeIf { it.isNotBlank() }
    }
}
