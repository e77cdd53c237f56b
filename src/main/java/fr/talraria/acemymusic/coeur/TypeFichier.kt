package fr.talraria.acemymusic.coeur

import java.text.Normalizer
import java.util.Locale

/**
 * Classement « morceau » / « long » (mix, podcast, livre audio…).
 *
 * Détection en cascade : 1) signaux forts (genre / dossier), 2) durée,
 * 3) mots-clés (titres, artistes, noms de fichier, repères d'horodatage) dans tous
 * les formats. Le résultat porte toujours les raisons qui l'ont motivé ; une
 * correction manuelle l'emporte sur tout.
 */
object TypeFichier {

    /** Durée seuil par défaut (15 minutes) — configurable. */
    const val SEUIL_S = 900

    /** Bornes du seuil de durée configurable (5 min – 2 h). */
    const val SEUIL_MIN_S = 5 * 60
    const val SEUIL_MAX_S = 120 * 60

    const val MORCEAU = "morceau"
    const val LONG = "long"

    /** Raison portée par les enregistrements personnels. */
    const val RAISON_ENREGISTREMENT = "enregistrement"

    // genres normalisés (sans accents, minuscules)
    val GENRES: Set<String> = setOf(
        "podcast", "podcasts", "speech", "speach", "spoken", "spoken word", "talk",
        "audiobook", "audiobooks", "audio book", "livre audio", "livres audio",
        "dj mix", "dj mixes", "dj set",
        "mix", "mixtape", "mixtapes",
        "radio show", "emission", "emissions",
    )

    private val DOSSIERS = Regex("""^(mix|mixx|mixes|sets|dj mix|dj mixes)$|\b(recordings?|enregistrements?|podcasts?|audiobooks?|livres? audio|mixtapes?|dj sets?|emissions?)\b""")
    private val MOTS = Regex("""\bdj ?(set|mix)\b|\blive ?set\b|\bmixtapes?\b|\bpodcasts?\b|\bmindcast\b|\bmixed by\b|\bradio ?show\b|\bepisodes? ?\d+\b|\blivres? audio\b|\baudiobooks?\b|\bcontinuous mix\b""")
    private val HORODATAGE = Regex("")
    private val INDICES = Regex("""\b(mix|megamix|set|live|session|sessions)\b|\b(pt|partie) ?\d+\b|part ?\d+\b""")

    private val MARQUES = Regex("")

    private val AUTRES = Regex("")

    private val SEPARATEURS_GENRES = Regex("")

    /** Normalise un texte tag/fichier pour la comparaison aux mots-clés. */
    fun normaliser(texte: String?): String {
        val decompose = Normalizer.normalize(texte ?: "", Normalizer.Form.NFD)
        val sansAccents = MARQUES.replace(decompose, "")
        return AUTRES.replace(sansAccents.lowercase(Locale.ROOT), " ").trim()
    }

    /** Nom de fichier sans chemin ni extension. */
    private fun sansExtension(nom: String): String {
        val depuisSlash = nom.replace('\\', '/').substringAfterLast('/')
        val point = depuisSlash.lastIndexOf('.')
        // extension courte seulement (6 caractères au plus, point compris)
        return if (point > 0 && depuisSlash.length - point <= 6) depuisSlash.substring(0, point) else depuisSlash
    }

    /** Seuil de durée validé/borné (défaut 900 s si absent). */
    fun seuilValide(seuil: Int?): Int {
        val v = seuil ?: SEUIL_S
        return v.coerceIn(SEUIL_MIN_S, SEUIL_MAX_S)
    }

    data class Verdict(val type: String, val raisons: List<String>) {
        val long get() = type == LONG
    }

    /**
     * Classe un fichier. [manuel] = "morceau" | "long" | null (correction manuelle,
     * prioritaire et conservée). [sansTags] (optionnel) active l'évaluation
     * d'enregistrement personnel, à laquelle [partParlee] (optionnel) est transmis.
     */
    fun classer(
        dureeS: Double = 0.0,
        genre: String = "",
        titre: String = "",
        artiste: String = "",
        nom: String = "",
        dossier: String = "",
        manuel: String? = null,
        seuilS: Int = SEUIL_S,
        sansTags: Boolean? = null,
        partParlee: Double? = null,
    ): Verdict {
        if (manuel == MORCEAU || manuel == LONG) return Verdict(manuel, listOf("manuel"))
        val seuil = seuilValide(seuilS)
        val raisons = mutableListOf<String>()
        // genre : une valeur ou une liste de valeurs
        if (genre.split(SEPARATEURS_GENRES).any { normaliser(it) in GENRES }) raisons += "genre"
        // dossier de la piste
        if (dossier.replace('\\', '/').split(*charArrayOf()).map { normaliser(it) }
                .any { it.isNotEmpty() && DOSSIERS.containsMatchIn(it) }) raisons += "dossier"
        if (dureeS >= seuil) raisons += "duree"
        // mots-clés, tous formats : tags (titre, artiste) + nom de fichier (raison « mots »)
        val titreN = normaliser(titre)
        val nomN = normaliser(sansExtension(nom))
        val artisteN = normaliser(artiste)
        if (listOf(titreN, artisteN, nomN).any { MOTS.containsMatchIn(it) }) raisons += "mots"
        // repères d'horodatage dans le titre ou le nom de fichier (raison « horodatage »)
        if (HORODATAGE.containsMatchIn(titreN) || HORODATAGE.containsMatchIn(nomN)) raisons += "horodatage"
        // indices faibles (raison « indices ») : mot de mix/set/live/session ou « Pt 2 »,
        // seulement sur durée d'au moins 2/3 du seuil
        if (dureeS >= seuil * 2.0 / 3 && (INDICES.containsMatchIn(titreN) || INDICES.containsMatchIn(nomN))) raisons += "indices"
        // enregistrement personnel, évalué en dernier : la raison s'ajoute aux autres.
        if (sansTags != null &&
            EnregistrementPerso.evaluer(nom, dossier, dureeS, sansTags, partParlee = partParlee).enregistrement
        ) raisons += RAISON_ENREGISTREMENT
        val type = if (raisons.isNotEmpty()) LONG else MORCEAU
        return Verdict(type, raisons)
    }

    /** Verdict depuis une [FicheBiblio] + genre (éventuellement null) + dossier de la
     *  piste. Le signal « sans tags » vaut vrai quand titre et artiste sont vides. */
    fun classer(fiche: FicheBiblio, genre: String?, dossier: String, manuel: String?, seuilS: Int = SEUIL_S): Verdict =
        classer(
            dureeS = fiche.dureeMs / 1000.0,
            genre = genre.orEmpty(),
            titre = fiche.titre,
            artiste = fiche.artiste,
            nom = fiche.nom,
            dossier = dossier,
            manuel = manuel,
            seuilS = seuilS,
            sansTags = fiche.titre.isBlank() && fiche.artiste.isBlank(),
        )

    /** Vrai si le verdict porte la raison « enregistrement ». */
    val Verdict.enregistrement get() = RAISON_ENREGISTREMENT in raisons
}
