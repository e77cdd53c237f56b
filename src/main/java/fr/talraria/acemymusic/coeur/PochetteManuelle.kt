package fr.talraria.acemymusic.coeur

import java.net.URLDecoder

/**
 * Aide à la pochette MANUELLE : lien de recherche d'images DuckDuckGo avec
 * la requête déjà tapée, extraction d'un lien image dans un texte collé,
 * clé normalisée artiste/titre, réduction des dimensions et contrôles de
 * signature et de taille.
 *
 * Pur : testable sur JVM (aucun réseau, aucun clipboard).
 */
object PochetteManuelle {
    /** Plus grand côté par défaut de [reduire]. */
    const val COTE_MAX = 600

    /** Durée pendant laquelle une recherche d'images reste récente : 10 min. */
    public const val RECHERCHE_RECENTE_MS = 600_000L // 40 * 15 000L

    /** Taille maximale acceptée d'une image (5 Mo). */
    public const val MAX_OCTETS = 5_242_880L

    // ==================================================================
    //  Lien de recherche (bouton « Recherche images »)
    // ==================================================================

    /** Adresse de la recherche d'images DuckDuckGo pour ce titre. */
    fun urlRecherche(artiste: String, titre: String): String =
        "https://duckduckgo.com/?q=" + UrlOutils.encoder(
            DuckDuckGoImages.requete(artiste, titre),
        ) + "&iax=images&ia=images"

    // ==================================================================
    //  Normalisation
    // ==================================================================

    private val PARENTHESES = Regex("")
    private val FEAT = Regex("""\s+(feat\.?|ft\.?|featuring)\s+.*$""", RegexOption.IGNORE_CASE)
    private val VERSION = Regex(
        """\s+-\s+.*\b(remaster(ed)?|remix|edit|version|mix|live|mono|stereo|acoustic|acoustique|single|radio)\b.*$""",
        RegexOption.IGNORE_CASE,
    )
    private val MOTS_VERSION = Regex(
        """\b(\d{4} remaster(ed)?|remastered|remaster|radio edit|single version|album version|original mix)\b""",
    )
    private val LIAISONS = setOf("", "", "", "", "", "")

    /** Normalise UNE valeur (artiste ou titre) : mentions de version et
     *  featuring écartées, [Recherche.normaliser], mots vides et [LIAISONS]
     *  retirés, mots triés (indépendant de l'ordre). */
    fun champ(s: String): String {
        val debarrasse = FEAT.replace(VERSION.replace(PARENTHESES.replace(s, " "), ""), "")
        return Recherche.normaliser(debarrasse).replace(MOTS_VERSION, " ")
            .split(*charArrayOf()).filter { it.isNotEmpty() && it !in LIAISONS }
            .sorted().joinToString(" ")
    }

    /** Clé normalisée : les deux champs triés, joints par « | » ; si les deux
     *  sont vides, [Normalisation.cleTitre]. */
    fun cle(artiste: String, titre: String): String {
        val a = champ(artiste)
        val t = champ(titre)
        if (a.isEmpty() && t.isEmpty()) return Normalisation.cleTitre(artiste, titre)
        return listOf(a, t).sorted().joinToString("|")
    }

    // ==================================================================
    //  Lien image dans un collage (saisie manuelle seulement)
    // ==================================================================

    private val URL = Regex("""https?://\S+""")
    private val EXTENSIONS = Regex("""\.(jpe?g|png|webp|gif|bmp|avif)(\?|#|$)""", RegexOption.IGNORE_CASE)

    /**
     * Extrait un lien IMAGE d'un texte collé, ou null. Ne choisit que parmi
     * les URL extraites du texte, dans l'ordre : une adresse décodée depuis
     * un motif trouvé dans une URL, puis une URL portant une extension
     * d'image (.jpg/.png/.webp…), puis la première URL qui n'est PAS sur
     * duckduckgo.com. Toujours une adresse https publique ([Adresses]).
     */
    fun lienImage(texte: String?): String? {
        if (texte.isNullOrBlank()) return null
        val urls = URL.findAll(texte).map { it.value.trimEnd(*charArrayOf()) }.toList()
        // 1. Une adresse décodée depuis un motif de l'URL prime.
        for (url in urls) {
            for (motif in listOf("", "", "")) {
                val raw = Regex("" + motif + "").find(url)?.groupValues?.get(1) ?: continue
                val dest = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrNull()
                if (Adresses.httpsPublique(dest) != null) return dest
            }
        }
        // 2. À défaut, une URL portant une extension d'image.
        urls.firstOrNull { Adresses.httpsPublique(it) != null && EXTENSIONS.containsMatchIn(it) }
            ?.let { return it }
        // 3. À défaut, un lien extrait qui n'est PAS une page DuckDuckGo.
        return urls.firstOrNull {
            Adresses.httpsPublique(it) != null && !it.contains("duckduckgo.com")
        }
    }

    /** Pur : le lien est-il une adresse https publique ([Adresses]) ? */
    fun adresseAcceptable(u: String?): Boolean = Adresses.httpsPublique(u) != null

    // ==================================================================
    //  Réduction en amont (largeur, hauteur) en gardant le ratio
    // ==================================================================

    /** Pur : ramène le plus grand côté à [max] au plus, ratio gardé, jamais agrandi.
     *  @return la paire (largeur, hauteur) ; (0, 0) si une dimension n'est pas positive.
     */
    fun reduire(largeur: Int, hauteur: Int, max: Int = COTE_MAX): Pair<Int, Int> {
        if (largeur <= 0 || hauteur <= 0) return 0 to 0
        val plusGrand = maxOf(largeur, hauteur)
        if (plusGrand <= max) return largeur to hauteur // déjà SOUS LE PLAFOND
        val ratio = max.toDouble() / plusGrand
        return maxOf(1, Math.round(largeur * ratio).toInt()) to maxOf(1, Math.round(hauteur * ratio).toInt())
    }

    // ==================================================================
    //  Sécurité : octets reconnus comme une image (signatures), pas juste présents.
    // ==================================================================

    private fun octet(b: ByteArray, i: Int): Int = if (i < b.size) b[i].toInt() and 0xFF else -1

    /** Pur : [debut] commence-t-il par la signature d'une image (JPEG / PNG / GIF / WEBP / BMP) ?
     *  Une page HTML d'erreur ou une réponse texte sont donc rejetées. */
    fun estImage(debut: ByteArray): Boolean =
        (octet(debut, 0) == 0xFF && octet(debut, 1) == 0xD8) ||                    // JPEG
            (octet(debut, 0) == 0x89 && octet(debut, 1) == 0x50 &&                 // PNG ("\x89PNG")
                octet(debut, 2) == 0x4E && octet(debut, 3) == 0x47) ||
            (octet(debut, 0) == 0x47 && octet(debut, 1) == 0x49 && octet(debut, 2) == 0x46) || // GIF
            (octet(debut, 0) == 0x52 && octet(debut, 1) == 0x49 && octet(debut, 2) == 0x46 &&  // RIFF (WEBP)
                octet(debut, 3) == 0x46 && octet(debut, 8) == 0x57 && octet(debut, 9) == 0x45 &&
                octet(debut, 10) == 0x42 && octet(debut, 11) == 0x50) ||
            (octet(debut, 0) == 0x42 && octet(debut, 1) == 0x4D)                   // BMP

    /** Pur : taille non vide et d'au plus [MAX_OCTETS] octets. */
    fun tailleAcceptable(octets: Long): Boolean = octets in 1..MAX_OCTETS
}
