package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.Recherche

/**
 * Reconnaît les titres en français à leur air : des mots courants, des
 * articles et un indice orthographique (accents). Une heuristique, pas un
 * modèle.
 */
object MotsFrancais {

    /**
     * Inclusive threshold: one sure word plus two articles, 1 + 0.5 × 2 = 2.0, is enough.
     */
    private const val SEUIL = 2.0

    // Mots courants en français ; chacun compte un point.
    private val SURS = setOf(
        "je", "tu", "moi", "toi", "mon", "ma", "mes", "ton", "ta",
        "pour", "dans", "avec", "une", "est", "pas", "que", "qui", "sur",
        "nous", "vous", "amour", "coeur", "vie", "jamais", "toujours",
        "encore", "mais", "sans", "tout", "nuit", "belle", "petit",
        "petite", "pitie", "mer", "ciel", "soleil", "pluie", "reve",
        "reves", "temps", "monde", "fille", "garcon", "ami", "amis",
        "chanson", "premier", "derniere", "sous", "chez", "comme", "quand",
        "ou", "elle", "il", "ils", "elles", "ce", "cette", "ces", "rien",
        "bien", "mal", "plus", "oui", "non", "demain", "hier", "aujourd",
        "jour", "soir", "matin", "madame", "monsieur", "mademoiselle",
        "liberte", "bonheur", "mourir", "aimer", "aime", "aimes",
    )

    // Articles et petits mots ; chacun compte un demi-point.
    private val ARTICLES = setOf(
        "le", "la", "les", "des", "du", "de", "un", "au", "aux", "et",
        "en", "par", "d", "l", "j", "m", "t", "s", "qu", "n", "c",
    )

    /**
     * Accented letters add at most one point, however many appear.
     */
    private val ACCENTS = Regex("[èêçùûôœâîë]", RegexOption.IGNORE_CASE)

    /** Vrai si le titre a l'air d'une chanson en français (heuristique). */
    fun aLAirFrancais(titre: String): Boolean {
        // Words are deduplicated, so a repeated word counts once.
        val mots = Recherche.normaliser(titre).split(' ').filter { it.isNotEmpty() }.toSet()
        val sures = mots.count { it in SURS }
        val articles = mots.count { it in ARTICLES }
        // The accent test runs on the raw title, not the normalized one.
        val score = sures + 0.5 * articles + if (ACCENTS.containsMatchIn(titre)) 1.0 else 0.0
        return score >= SEUIL
    }
}
