package fr.talraria.acemymusic.coeur

import kotlin.math.abs

/**
 * Présentation des candidats à associer : tri, étiquette de "niveau de sûreté" et explication
 * en texte.
 *
 * Toutes les fonctions sont pures : elles reçoivent des valeurs simples et ne font aucune I/O.
 */
object CandidatsAssociation {

    /** Nombre de candidats montrés avant le « + N autres ». */
    const val VISIBLES = 3

    /** Phrase d'aide : elle dit bien *ce qu'on choisit*. */
    const val AIDE = "Pour chaque titre entendu à la radio, choisissez le fichier de votre bibliothèque qui est le même morceau."

    /** Mention pour des versions que seule l'écoute départage. */
    const val PLUSIEURS_VERSIONS = "Plusieurs versions, écoutez pour choisir."

    /**
     * Niveau de sûreté. Trois niveaux seulement.
     *
     * L'ordinal dit le classement (plus petit = mieux), voir [classer].
     */
    enum class Niveau(
        val code: String,
        val libelle: String,
    ) {
        SUR("sur", "Sûr"),
        PROBABLE("probable", "Probable"),
        PEUT_ETRE("peut_etre", "Peut-être"),
    }

    /**
     * Ce qu'on montre d'un candidat : son niveau, la raison en texte, l'écart de durée et la
     * version du fichier.
     */
    data class Presentation(
        val niveau: Niveau,
        val raison: String,
        // Écart de durée en millisecondes (fichier moins titre entendu). Null si l'une des durées
        // est inconnue.
        val ecartMs: Long?,
        // Identification de version du fichier (parenthèses du titre, sinon « feat. ») : ce que
        // l'utilisateur départage en écoutant. Vide pour un morceau nu.
        val version: String = "",
        // Même titre et même artiste : une version du même morceau, que [departager] met en
        // concurrence avec les autres.
        val memeMorceau: Boolean = false,
    )

    /** Nom du fichier à montrer : le titre du tag, sinon le nom de fichier nettoyé. */
    fun titreFichier(
        fTitre: String,
        fNom: String,
    ): String {
        if (fTitre.isNotBlank()) return fTitre
        val sansExt = EXTENSION.replace(fNom, "")
        /**
         * The extension is dropped first, then everything up to the first " - ". "Artiste -
         * Titre.mp3" gives "Titre", and "Titre.mp3" gives "Titre".
         */
        return if (" - " in sansExt) sansExt.substringAfter(" - ") else sansExt
    }

    /**
     * A single level of brackets, with no nesting. The opening and closing marks need not match,
     * so "(x]" is removed too.
     */
    private val PARENTHESES = Regex("""[(\[][^()\[\]]*[)\]]""")
    private val EXTENSION = Regex("""\.[A-Za-z0-9]{1,5}$""")

    /**
     * Identifiant de version : ce que l'utilisateur départage en écoutant. Les groupes entre
     * parenthèses ou crochets du titre du fichier, sinon le "feat." de l'artiste ou du titre. Rien
     * pour les morceaux nus.
     */
    fun version(
        fa: String,
        ft: String,
        fn: String,
    ): String {
        val titre = titreFichier(ft, fn)
        val parenthese =
            GROUPES
                .findAll(titre)
                .map { it.groupValues[1].trim() }
                .filter { it.isNotEmpty() }
                .toList()
        // Several groups are joined with a space, so "Song (Live) [Acoustic]" gives "Live
        // Acoustic". Empty groups such as "()" are skipped.
        if (parenthese.isNotEmpty()) return parenthese.joinToString(" ")
        // A "feat." in the artist field wins over one in the title.
        val feat = FEAT_TEXTE.find(fa) ?: FEAT_TEXTE.find(titre)
        if (feat != null) return "feat. " + feat.groupValues[1].trim()
        return ""
    }

    private val GROUPES = Regex("""[(\[]([^()\[\]]*)[)\]]""")
    private val MOT_REMIX = Regex("""\b(remix|remixed|mix|rework|bootleg)\b""", RegexOption.IGNORE_CASE)
    private val ORIGINAL = Regex("""\boriginal\s+mix\b""", RegexOption.IGNORE_CASE)
    private val MOTS_REMIX = setOf("remix", "remixed", "mix", "rework", "bootleg")
    /**
     * The capture runs to the end of the text, so everything after "feat" becomes the guest part.
     */
    private val FEAT_TEXTE = Regex("""\b(?:feat|ft|featuring)\b\.?\s*(.+)$""", RegexOption.IGNORE_CASE)

    /**
     * Qui refait le morceau : le remix d'un titre, ou une chaîne vide pour la version d'origine.
     * Le remix se lit soit entre parenthèses, soit après un tiret. « Original Mix » est l'original
     * revendiqué et compte pour rien.
     */
    fun remixMarque(titre: String): String {
        // Bracket contents are tried first, then the text after the first " - ". The first one
        // holding a remix word and not "original mix" names the remixer.
        val candidats =
            GROUPES.findAll(titre).map { it.groupValues[1] }.toList() +
                listOfNotNull(if (" - " in titre) titre.substringAfter(" - ") else null)
        for (c in candidats) {
            if (MOT_REMIX in c && ORIGINAL !in c) {
                // The remix words themselves are dropped. For "(Remix)" nothing is left, so the
                // generic "remix" is returned.
                return RessemblanceTitre.mots(c).filter { it !in MOTS_REMIX }.joinToString(" ").ifEmpty { "remix" }
            }
        }
        // This is the fallback when no bracket group or dash part names a remix. A remix word left
        // outside the brackets still marks the title as a remix, with no name.
        val nu = PARENTHESES.replace(titre, " ")
        return if (MOT_REMIX in nu && ORIGINAL !in nu) "remix" else ""
    }

    /**
     * Deux titres sont compatibles s'ils sont tous deux sans remix, ou si leurs remix sont égaux
     * ou contenus l'un dans l'autre.
     */
    fun remixCompatible(
        titreVoulu: String,
        titreDuFichier: String,
    ): Boolean {
        val r1 = remixMarque(titreVoulu)
        val r2 = remixMarque(titreDuFichier)
        if (r1.isEmpty() && r2.isEmpty()) return true
        if (r1.isEmpty() || r2.isEmpty()) return false
        // Containment is plain substring matching, so a shorter label found anywhere inside the
        // other is accepted as the same remix.
        return r1 == r2 || r1 in r2 || r2 in r1
    }

    /** Les remixeurs nommés dans un texte, séparés en artistes. */
    fun remixeurs(texte: String): List<String> =
        RessemblanceTitre.REMIXEUR.findAll(texte)
            .map { it.groupValues[1] }
            // Un groupe sans mot propre (que du bruit ou des nombres) n'est pas un remixeur.
            .filter { v -> RessemblanceTitre.mots(v).any { it !in RessemblanceTitre.BRUIT && it.any { c -> !c.isDigit() } } }
            .flatMap { RessemblanceTitre.artistes(it) }
            .distinct()
            .toList()

    /** Les mots utiles d'un titre, parenthèses retirées. */
    fun coeurTitre(titre: String): String =
        RessemblanceTitre.utiles(RessemblanceTitre.mots(PARENTHESES.replace(titre, " ")), emptySet(), emptySet()).joinToString(" ")

    /**
     * Vaut le même titre que le morceau annoncé : ressemblance complète, ou même cœur de titre que
     * le tag ou que le nom du fichier.
     */
    fun memeTitre(
        va: String,
        vt: String,
        fa: String,
        ft: String,
        fn: String,
    ): Boolean {
        if (RessemblanceTitre.ressemblance(va, vt, fa, ft, fn) >= 1.0) return true
        val voulu = coeurTitre(vt)
        val sansExt = EXTENSION.replace(fn, "")
        // An empty core (a title made only of noise or brackets) never matches, so two empty cores
        // are not taken as the same title.
        return voulu.isNotEmpty() && (voulu == coeurTitre(ft) || voulu == coeurTitre(if (" - " in sansExt) sansExt.substringAfter(" - ") else sansExt))
    }

    /**
     * Écart de durée en millisecondes (fichier moins titre entendu). Null si l'une des durées est
     * inconnue : on n'invente pas un chiffre.
     */
    fun ecartMs(
        dureeMs: Long,
        fDureeMs: Long,
    ): Long? = if (dureeMs > 0 && fDureeMs > 0) fDureeMs - dureeMs else null

    /** Noms tels qu'on les affiche : une majuscule en tête de chaque mot. */
    private fun nomAffiche(t: String): String = t.split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }

    /** Vrai si [x] est égal à un nom de [l], ou si l'un contient l'autre. */
    private fun proche(
        x: String,
        l: List<String>,
    ): Boolean = l.any { x == it || x in it || it in x }

    fun presenter(
        va: String,
        vt: String,
        dureeMs: Long,
        fa: String,
        ft: String,
        fn: String,
        fDureeMs: Long,
        source: String,
        niveauRegle: String = "associer",
        confiance: String = "",
        motif: String = "",
    ): Presentation {
        val ecart = ecartMs(dureeMs, fDureeMs)
        // "Identique" au sens large : 3 s d'écart au plus.
        val dureesIdentiques = ecart != null && abs(ecart) <= 3_000
        val versionNote = version(fa, ft, fn)
        fun p(
            niveau: Niveau,
            raison: String,
            memeMorceau: Boolean = false,
        ) = Presentation(niveau, raison, ecart, versionNote, memeMorceau)

        // The order of these checks sets precedence. A fingerprint match is always Sûr, even when
        // the rule says Peut-être. The Peut-être rule in turn wins over the REMPLACE and ATTENTE
        // sources.
        if (source == SuggestionsAssociation.Source.EMPREINTE.code) {
            // Empreinte acoustique exacte : suggestion forte.
            return p(Niveau.SUR, "empreinte identique")
        }
        if (niveauRegle == RessemblanceTitre.Niveau.PEUT_ETRE.code) {
            return p(
                Niveau.PEUT_ETRE,
                motif.ifEmpty {
                    "même titre, autre artiste : à vérifier"
                },
            )
        }
        if (source == SuggestionsAssociation.Source.REMPLACE.code) {
            // Le fichier relié à ce titre est remplacé : on le dit.
            return p(
                Niveau.PROBABLE,
                motif.ifEmpty {
                    "même morceau que le fichier associé"
                },
            )
        }
        if (source == SuggestionsAssociation.Source.ATTENTE.code) {
            // « Obtenir » est un ordre explicite : la confiance dit si le candidat est sûr.
            return p(
                if (confiance == SuggestionsAssociation.Confiance.FORTE.code) Niveau.SUR else Niveau.PROBABLE,
                "arrivé après « Obtenir »" + (if (dureesIdentiques) ", durée identique" else ""),
            )
        }
        val score = RessemblanceTitre.ressemblance(va, vt, fa, ft, fn)
        val relation = RessemblanceTitre.relation(va, vt, fa, ft, fn)
        // The score is truncated, not rounded: 0.876 shows as "87 %".
        if (!memeTitre(va, vt, fa, ft, fn)) {
            // Titre proche sans certitude : forcément Probable.
            val raison =
                "titre ressemblant ${(score * 100).toInt()} %" +
                    (if (relation == RessemblanceTitre.Relation.COMMUN) ", même artiste" else "") +
                    (if (dureesIdentiques) ", durée identique" else "")
            return p(Niveau.PROBABLE, raison)
        }
        // Reached only once the title is known to match, so the artist relation alone decides
        // here.
        if (relation == RessemblanceTitre.Relation.AUTRE) {
            return p(Niveau.PROBABLE, "même titre, autre artiste" + (if (dureesIdentiques) ", durée identique" else ""))
        }
        if (relation == RessemblanceTitre.Relation.INCONNU) {
            return p(Niveau.PROBABLE, "même titre, artiste inconnu" + (if (dureesIdentiques) ", durée identique" else ""))
        }
        // Remixeurs nommés d'un seul côté : ce n'est pas la même version.
        val lus = remixeurs(vt)
        val deClair = (remixeurs(ft) + remixeurs(EXTENSION.replace(fn, ""))).distinct()
        val enPlus = deClair.filter { !proche(it, lus) }
        val oublies = lus.filter { !proche(it, deClair) }
        // When one side names extra remixers and the other misses some, only the extra ones are
        // reported, because this check returns first.
        if (enPlus.isNotEmpty()) {
            val a = "même titre, remix de " + enPlus.joinToString(" et ") { nomAffiche(it) }
            return p(Niveau.PROBABLE, a + (if (dureesIdentiques) ", durée identique" else ""))
        }
        if (oublies.isNotEmpty()) {
            val a = "même titre, sans le remix de " + oublies.joinToString(" et ") { nomAffiche(it) }
            return p(Niveau.PROBABLE, a + (if (dureesIdentiques) ", durée identique" else ""))
        }
        val titreDuFichier = titreFichier(ft, fn)
        if (!remixCompatible(vt, titreDuFichier)) {
            // Remix d'un côté et pas de l'autre, ou remix différents : autre version du même
            // morceau. La version n'est nommée que si le fichier est lui-même un remix.
            val versionChoisie = if (remixMarque(titreDuFichier).isNotEmpty()) versionNote else ""
            val raison =
                if (versionChoisie.isNotEmpty()) {
                    "même titre, autre version : $versionChoisie"
                } else {
                    "même titre, autre version"
                }
            return p(Niveau.PROBABLE, raison + (if (dureesIdentiques) ", durée identique" else ""), memeMorceau = true)
        }
        // When neither duration is known, `ecart` is null and the candidate stays Sûr. Only a
        // known gap over 3 s lowers it to Probable.
        return p(
            // Durée connue mais trop éloignée : Probable.
            if (ecart != null && !dureesIdentiques) Niveau.PROBABLE else Niveau.SUR,
            "même titre et même artiste" + (if (dureesIdentiques) ", durée identique" else ""),
            memeMorceau = true,
        )
    }

    /**
     * The boolean `peutEtre` becomes the rule code that the main overload compares against
     * `RessemblanceTitre.Niveau.PEUT_ETRE`.
     */
    fun presenter(
        artiste: String,
        titre: String,
        dureeMs: Long,
        f: SuggestionsAssociation.Fichier,
        s: SuggestionsAssociation.Suggestion,
    ): Presentation =
        presenter(
            artiste,
            titre,
            dureeMs,
            f.artiste,
            f.titre,
            f.nom,
            f.dureeMs,
            s.source.code,
            (if (s.peutEtre) RessemblanceTitre.Niveau.PEUT_ETRE else RessemblanceTitre.Niveau.ASSOCIER).code,
            s.confiance.code,
            s.motif,
        )

    /**
     * Départage les versions d'un même morceau. Avec une durée connue, seul le candidat "Sûr" le
     * plus proche en durée (3 s au plus) le reste ; les autres passent Probable avec leur version
     * et leur écart. Sans durée, deux "Sûr" ou plus passent tous Probable, et le booléen rendu
     * dit qu'il faut les départager à l'écoute.
     *
     * Ne change que le niveau et la raison.
     */
    fun departager(
        dureeMs: Long,
        l: List<Presentation>,
    ): Pair<List<Presentation>, Boolean> {
        // A working copy is edited, so the caller's list is never changed. Positions are kept,
        // which lets the indices below address the same entries.
        val garde = l.toMutableList()
        val memeMorceau = garde.indices.filter { garde[it].memeMorceau }
        // La durée choisit parmi les autres versions d'un même morceau, quand on la connaît.
        if (dureeMs > 0) {
            val proches =
                memeMorceau.filter {
                    val e = garde[it].ecartMs
                    garde[it].niveau == Niveau.SUR && e != null && abs(e) <= 3_000
                }
            // The `!!` cannot fail, because `proches` only keeps entries whose `ecartMs` is
            // non-null. On equal distances `minByOrNull` keeps the first one in list order. If no
            // "Sûr" version lies within 3 s, `retenu` is null and every version of the same piece
            // drops to Probable.
            val retenu = proches.minByOrNull { abs(garde[it].ecartMs!!) }
            for (i in memeMorceau) {
                if (retenu != null && i == retenu) continue
                val p = garde[i]
                // This also rewrites versions that were already Probable. The earlier reason is
                // replaced by the version label and the signed gap, for example "autre version :
                // Live, +12 s".
                garde[i] = p.copy(niveau = Niveau.PROBABLE, raison = "autre version" + (if (p.version.isNotEmpty()) " : ${p.version}" else "") + (p.ecartMs?.let { ", ${ecartVersion(it)}" } ?: ""))
            }
            return garde to false
        }
        // Sans durée, on ne choisit jamais à la place de l'utilisateur : deux "Sûr" se
        // départagent à l'écoute.
        val concurrents = memeMorceau.filter { garde[it].niveau == Niveau.SUR }
        // A single "Sûr" (or none) stays as it is. The result is only rewritten and flagged for
        // listening when at least two compete.
        if (concurrents.size < 2) return garde to false
        for (i in concurrents) {
            val p = garde[i]
            garde[i] = p.copy(niveau = Niveau.PROBABLE, raison = p.raison + (if (p.version.isNotEmpty()) ", version : ${p.version}" else ""))
        }
        return garde to true
    }

    /**
     * Écart de durée d'une autre version : un signe, des secondes jusqu'à la minute, et passé la
     * minute "2 min 22". "même durée" jusqu'à la seconde d'arrondi.
     */
    fun ecartVersion(ms: Long): String {
        // Adding 500 before the integer division rounds half up. 1 499 ms gives 1 ("même durée"),
        // 1 500 ms gives 2 ("+2 s"), and 142 400 ms gives 142 ("+2 min 22").
        val s = (abs(ms) + 500) / 1000
        if (s <= 1) return "même durée"
        val signe = if (ms > 0) "+" else "\u2212"
        return if (s < 60) {
            "$signe$s s"
        } else {
            "$signe${s / 60} min ${(s % 60).toString().padStart(2, '0')}"
        }
    }

    /**
     * Classe les candidats du meilleur au moins bon : Sûr d'abord, puis Probable, puis Peut-être.
     * Générique, pour que le classement soit testable sans objet [Candidat].
     */
    fun <T> classer(
        l: List<T>,
        niveau: (T) -> Niveau,
    ): List<T> = l.sortedBy { niveau(it).ordinal }

    /** Vrai si la liste commence par un "Sûr" et n'en compte qu'un seul. */
    fun <T> surSeul(
        l: List<T>,
        niveau: (T) -> Niveau,
    ): Boolean = l.isNotEmpty() && niveau(l.first()) == Niveau.SUR && l.count { niveau(it) == Niveau.SUR } == 1

    data class Candidat(
        val suggestion: SuggestionsAssociation.Suggestion,
        val presentation: Presentation,
    ) {
        val fichier get() = suggestion.fichier
        val niveau get() = presentation.niveau
    }

    fun classer(l: List<Candidat>): List<Candidat> = classer(l) { it.niveau }

    fun surSeul(l: List<Candidat>): Boolean = surSeul(l) { it.niveau }

    /**
     * Écart de durée avec signe, court et factuel, pour la carte de décision. Fichier moins titre
     * (le [ecartMs] stocké) : positif signifie que le fichier est plus long que le titre radio,
     * négatif qu'il se termine plus tôt. Passé la minute, la forme "2:22". Vide sans écart connu,
     * "même durée" jusqu'à la seconde d'arrondi.
     */
    fun ecartTexte(ms: Long?): String {
        if (ms == null) return ""
        // Same rounding as `ecartVersion`. Past the minute the form is "2:22" instead of "2 min
        // 22".
        val s = (abs(ms) + 500) / 1000
        if (s <= 1) return "même durée"
        val signe = if (ms > 0) "+" else "−"
        return if (s < 60) {
            "$signe$s s"
        } else {
            "$signe${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        }
    }

    /** "+ N autres" quand la liste dépasse [VISIBLES], vide sinon. */
    fun autres(n: Int): String {
        val reste = n - VISIBLES
        // For n = 4 this gives "+ 1 autre", for n = 5 "+ 2 autres", and for n ≤ 3 nothing.
        return if (reste <= 0) "" else "+ $reste autre" + (if (reste > 1) "s" else "")
    }
}
