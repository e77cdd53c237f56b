package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Décision pure du renommage d'un fichier :
 *  - a-t-on assez confiance dans l'identification pour écrire dans le fichier ;
 *  - nouveau nom lisible « Artiste - Titre (année).ext » ;
 *  - journal d'audit & annulation d'une série de renommages.
 */
object RangementMusique {

    /** Score quand seul le fichier donne artiste + titre (pas d'API externe). */
    const val SCORE_NOM_SEUL = 0.6

    /** Empreinte acoustique. */
    const val SCORE_EMPREINTE = 0.9

    /** MusicBrainz confirmé par le nom de fichier. */
    const val SCORE_NOM_MUSICBRAINZ = 0.88

    /** MusicBrainz non confirmé par le nom : on se rabat sur le titre seul. */
    const val SCORE_NOM_MUSICBRAINZ_FAIBLE = 0.70

    /** Seuil MusicBrainz pour considérer que le candidat correspond au fichier. */
    const val SCORE_MB_MIN = 90

    /** En dessous, on n'écrit PAS dans le fichier (les tags risquent d'être faux). */
    const val SEUIL = 0.85

    /** Nouvelle tentative pour un fichier qui n'a pas encore été identifié. */
    const val AUTRE_ESSAI_S = 30L * 24 * 3600

    /** L'empreinte acoustique n'est calculée que si l'appli embarque Chromaprint. */
    const val CHROMAPRINT_DISPONIBLE = false

    /** Au moins un artiste du fichier se retrouve dans le candidat MusicBrainz,
     *  dont le score atteint [SCORE_MB_MIN]. */
    fun confirmeParMusicBrainz(artisteFichier: String, c: InfosMorceau?): Boolean {
        // A candidate with no score counts as 0, so it never reaches SCORE_MB_MIN.
        if (c == null || (c.score ?: 0) < SCORE_MB_MIN) return false
        val recherches = Correspondance.artistes(artisteFichier).toSet()
        // With no artisteMb, the file's own artists stand in, so only the score decides.
        val trouves = Correspondance.artistes(c.artisteMb ?: artisteFichier).toSet()
        // An artist name that yields no artists never confirms, even with a perfect score.
        return recherches.isNotEmpty() && recherches.intersect(trouves).isNotEmpty()
    }

    /** Titres des enregistrements d'une réponse de recherche ; vide si illisible. */
    fun titresEnregistrements(corps: String?): List<String> =
        if (corps == null) emptyList() else runCatching {
            // A root that is not an object throws here, and runCatching turns that into an empty
            // list.
            val racine = Json.parseToJsonElement(corps) as JsonObject
            (racine["recordings"] as? JsonArray).orEmpty().mapNotNull {
                ((it as? JsonObject)?.get("title") as? JsonPrimitive)?.content
            }
        }.getOrDefault(emptyList())

    /**
     * Échelle nom seul : ce qu'on tire du fichier vaut moins qu'une empreinte
     * ou qu'une fiche MusicBrainz confirmée.
     *  - 0,88  artiste+titre ET MusicBrainz lui correspond ;
     *  - 0,70  le titre du NOM existe à l'identique dans MusicBrainz ;
     *  - 0,60  le nom ne dit que artiste + titre.
     * Seule la première valeur atteint SEUIL : l'écriture des tags dépend de la
     * confirmation MusicBrainz.
     */
    fun parNom(
        artiste: String,
        titre: String,
        corpsRecherche: String?,
        choisi: InfosMorceau?,
        annee: Int?,
    ): IdentificationFichier {
        val seul = fr.talraria.acemymusic.coeur.IdentificationFichier(
            artiste, titre, null, SourceRangement.NOM_FICHIER, SCORE_NOM_SEUL,
        )
        // L'interprète est inconnu : on s'en tient au nom, sans confirmation MusicBrainz.
        if (RequeteMorceau.interpreteInconnu(artiste, titre)) return seul
        // choisi is non-null here because confirmeParMusicBrainz returns false for null. Only this
        // branch keeps the year.
        if (confirmeParMusicBrainz(artiste, choisi)) return fr.talraria.acemymusic.coeur.IdentificationFichier(
            choisi!!.artisteMb ?: artiste, choisi.titreMb ?: titre, annee,
            SourceRangement.NOM_FICHIER, SCORE_NOM_MUSICBRAINZ,
        )
        // An empty normalised title is skipped, since it would equal any other title that also
        // normalises to empty.
        val recherche = Correspondance.titre(titre)
        if (recherche.isNotEmpty() &&
            titresEnregistrements(corpsRecherche).any { Correspondance.titre(it) == recherche }
        ) return fr.talraria.acemymusic.coeur.IdentificationFichier(
            artiste, titre, null, SourceRangement.NOM_FICHIER, SCORE_NOM_MUSICBRAINZ_FAIBLE,
        )
        return seul
    }

    /**
     * Essaie les étapes dans l'ordre et garde la première identification dont le
     * score atteint SEUIL avec un titre non vide ; null si aucune.
     */
    fun identifier(
        etapes: List<() -> fr.talraria.acemymusic.coeur.IdentificationFichier?>,
    ): fr.talraria.acemymusic.coeur.IdentificationFichier? {
        for (etape in etapes) {
            val c = etape() ?: continue
            // Steps after the first accepted one are never invoked, so order sets priority over a
            // higher later score. A step returning null is skipped.
            if (c.score >= SEUIL && c.titre.isNotBlank()) return c
        }
        return null
    }

    /** (artiste, titre) tirés du nom actuel ; null si l'artiste manque. */
    fun analyserNom(nom: String): Pair<String, String>? {
        // The title may be blank; only the artist is required.
        val (a, t) = NettoyageFichiers.nom(nom) ?: return null
        return if (a.isBlank()) null else a to t
    }


    /**
     * Année à retenir, décidée par [AnneeOriginale] ; `sure` indique si la
     * source de l'année devinée est fiable.
     */
    fun anneeRetenue(anneeFichier: Int?, anneeDevinee: Int?, sure: Boolean = true): Int? =
        fr.talraria.acemymusic.coeur.AnneeOriginale.appliquee(anneeFichier, anneeDevinee, sure).annee

    fun avecAnneeFichier(
        i: IdentificationFichier,
        anneeFichier: Int?,
    ): IdentificationFichier {
        // The year guess counts as reliable only when the identification reaches SEUIL.
        val retenue = anneeRetenue(anneeFichier, i.annee, i.score >= SEUIL)
        // The same instance is returned when the year is unchanged.
        return if (retenue == i.annee) i else i.copy(annee = retenue)
    }

    /** Durée en secondes pour la recherche ; null en dessous d'une minute. */
    fun dureePourRecherche(dureeMs: Long): Int? =
        if (dureeMs < 60_000) null else (dureeMs / 1000).toInt()

    /** « Artiste - Titre (année).ext ». */
    fun nomRange(i: IdentificationFichier, nomActuel: String): String {
        // Only a final dot followed by 2 to 5 letters or digits counts as an extension. Otherwise
        // none is appended.
        val ext = EXTENSION.find(nomActuel)?.value.orEmpty()
        val suffixe = i.annee?.let { " ($it)" }.orEmpty()
        // Example: with a suffix of " (1999)" (7 characters), the body is capped at 113
        // characters. The extension is added afterwards, so the whole name can exceed 120.
        val corps = propre("${i.artiste} - ${i.titre}").take(120 - suffixe.length).trim()
        return "$corps$suffixe$ext"
    }

    /** Le nom diffère-t-il de « Artiste - Titre (année).ext » ? */
    fun aRenommer(i: IdentificationFichier?, nomActuel: String): Boolean =
        i != null && nomRange(i, nomActuel) != nomActuel

    /**
     * "AC/DC" becomes "AC DC". Each forbidden character becomes a space, then runs of blanks
     * collapse.
     */
    private fun propre(s: String) = INTERDITS.replace(s, " ").replace(BLANCS, " ").trim()

    /**
     * Série à annuler = celle du renommage le plus récent. Une seule série est
     * défaite, jamais le journal entier.
     */
    fun derniereSerie(journal: List<Renommage>): List<Renommage> {
        // An empty journal gives nothing to undo.
        val dernier = journal.maxByOrNull { it.le } ?: return emptyList()
        // Series 0 has no id. It groups unnumbered entries whose le is less than 60 below the
        // latest one.
        return if (dernier.serie > 0L) journal.filter { it.serie == dernier.serie }
        else journal.filter { it.serie == 0L && dernier.le - it.le < 60 }
    }

    /** Plan d'annulation : (id du journal, ancien nom), du plus récent au plus ancien. */
    fun annuler(journal: List<Renommage>): List<Pair<Long, String>> =
        journal.sortedByDescending { it.le }
            .distinctBy { it.id }
            .map { it.id to it.ancien }

    private val EXTENSION = Regex("""\.[A-Za-z0-9]{2,5}$""")
    private val BLANCS = Regex("""\s+""")
    private val INTERDITS = Regex("""[\\/:*?"<>|\p{Cntrl}]""")

    /** Libellé de l'état AcoustID selon la clé locale et la réponse du compte. */
    fun etatAcoustId(cleLocale: Boolean, codeCompte: Int?): String {
        val base = "AcoustID : pas encore disponible (empreinte Chromaprint à venir)"
        return base + when {
            cleLocale -> " · clé saisie sur ce téléphone"
            // Any other code adds nothing to the base text.
            codeCompte == 200 -> " · clé du compte disponible"
            codeCompte == 404 -> " · aucune clé dans le compte (Mon compte → Appareils et clés)"
            else -> ""
        }
    }

    /** Clé AcoustID lue dans la réponse du compte ; null si absente ou invalide. */
    fun lireCleAcoustId(code: Int, texte: String): String? {
        if (code != 200) return null
        // Unparsable text, or a root that is not an object, yields null.
        val cle = runCatching {
            Json.parseToJsonElement(texte) as? JsonObject
        }.getOrNull()
            ?.get("cle")
            .let { it as? JsonPrimitive }
            ?.content
        // A blank key or one longer than 64 characters is rejected.
        return cle?.takeIf { it.isNotBlank() && it.length <= 64 }
    }

}
