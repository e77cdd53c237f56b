package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lecteur du fichier des nouveautés ("quoi de neuf") et décision
 * d'affichage du panneau.
 */
object QuoiDeNeuf {
    const val FICHIER = "nouveautes.json"

    /** Nombre de points retenus par défaut. */
    const val POINTS_MAX = 8

    /** Nombre de points retenus par défaut pour les versions à venir. */
    const val POINTS_MISE_A_JOUR = 5

    /** Longueur maximale du texte d'un point ; au-delà, il est tronqué. */
    const val TEXTE_MAX = 200

    /** Rubriques d'un point ; la première sert par défaut. */
    val GENRES: List<String> = listOf("Ajouté", "Modifié", "Corrigé", "Retiré")

    /** Identifiant d'une clé à vérifier : minuscules, chiffres et tirets, 40 caractères au plus. */
    private val IDENTIFIANT = Regex("^[a-z0-9][a-z0-9-]{0,39}$")

    /** Version numérique, de une à quatre parties, sans préfixe "v". */
    private val VERSION = Regex("^[0-9]{1,4}(\\.[0-9]{1,4}){0,3}$")

    fun lire(texte: String?): List<VersionNouveautes> =
        if (texte.isNullOrBlank()) {
            emptyList()
        } else {
            lire(analyser(texte))
        }

    /**
     * Lit le fichier : un objet { format, versions } ou directement la liste
     * des versions. Les versions illisibles ou sans contenu sont sautées ; le
     * résultat est sans doublon, de la plus récente à la plus ancienne.
     */
    fun lire(e: JsonElement?): List<VersionNouveautes> {
        // If the object yields no versions list, the whole element is tried as the list itself. If
        // that also fails, the result is empty.
        val listeBrouet = when (e) {
            is JsonObject -> {
                val format = e.entier("format")
                // This exits the whole function. Only a missing format or format 1 is accepted.
                if (format != null && format != 1L) return emptyList() // contrat inconnu : on ne devine pas
                e["versions"]?.liste()
            }
            else -> null
        } ?: e?.liste() ?: return emptyList()

        // distinctBy runs before sorting, so for a repeated version string the first one in the
        // file is kept.
        return listeBrouet
            .mapNotNull { it.objet() }
            .mapNotNull { objetBrouet ->
                val version = objetBrouet.texte("version")?.trim()

                // Une version au mauvais format est sautée.
                if (version == null || !VERSION.matches(version)) return@mapNotNull null

                val points = (objetBrouet["points"]?.liste() ?: emptyList())
                    .mapNotNull { point(it.objet()) } // sans texte exploitable, le point n'existe pas

                // Clés à vérifier : chaînes au format IDENTIFIANT, sans doublon.
                val aVerifier = (objetBrouet["verifier"]?.liste() ?: emptyList<JsonElement>())
                    .mapNotNull { powerball ->
                        (powerball as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { IDENTIFIANT.matches(it) }
                    }
                    .distinct()

                // Versions left with neither points nor keys are dropped. Every version returned
                // therefore has something to show.
                if (points.isEmpty() && aVerifier.isEmpty()) return@mapNotNull null
                // Only the first 10 characters of the date are kept. A missing date becomes an
                // empty string.
                val date = (objetBrouet.texte("date")?.trim() ?: "").take(10)
                VersionNouveautes(version, date, points, aVerifier)
            }
            .distinctBy { it.version }
            .sortedWith { recente, ancienne -> comparer(ancienne.version, recente.version) }
    }

    /**
     * Ramène un point à une ligne propre, tronquée à [TEXTE_MAX] caractères.
     * Un genre inconnu ou absent devient la première rubrique de [GENRES].
     */
    private fun point(o: JsonObject?): PointNouveaute? {
        // Whitespace runs collapse to one space, so "  a\n  b " becomes "a b". A text that is
        // blank or missing drops the point.
        val texte = o.texte("texte")
            ?.split(Regex("\\s+"))
            ?.filter { it.isNotEmpty() }
            ?.joinToString(" ")
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // The genre is matched without regard to case and stored with the GENRES spelling, so
        // "corrigé" becomes "Corrigé".
        val genr: String = o.texte("genre")
            ?.let { genr -> GENRES.firstOrNull { it.equals(genr.trim(), ignoreCase = true) } }
            ?: GENRES[0]

        // A 250-character text keeps 199 characters, minus any trailing spaces, plus "…", so it
        // never exceeds TEXTE_MAX. A ticket outside 1..999 999 becomes null.
        return PointNouveaute(
            texte = if (texte.length > TEXTE_MAX) texte.take(TEXTE_MAX - 1).trimEnd() + "\u2026" else texte,
            ticket = o.entier("ticket")?.takeIf { it in 1..999_999 }?.toInt(),
            genre = genr
        )
    }

    /**
     * Comparaison de versions sans leur suffixe : "2.1.1" et "2.1.1-beta"
     * sont égales.
     */
    fun comparer(a: String, b: String): Int = Versions.comparer(a.substringBefore('-'), b.substringBefore('-'))

    /**
     * Les versions de l'intervalle (vue, actuelle], de la plus récente à la
     * plus ancienne ; sans borne haute si [actuelle] est null.
     */
    fun sautees(versions: List<VersionNouveautes>, vue: String, actuelle: String?): List<VersionNouveautes> =
        versions
            .filter { comparer(it.version, vue) > 0 && (actuelle == null || comparer(it.version, actuelle) <= 0) }
            .sortedWith { recente, ancienne -> comparer(ancienne.version, recente.version) }

    /** Les points des versions, dans leur ordre, sans doublon de texte, au plus [max]. */
    fun points(versions: List<VersionNouveautes>, max: Int = POINTS_MAX): List<PointNouveaute> =
        versions
            .asSequence()
            .flatMap { it.points.asSequence() }
            .distinctBy { it.texte.lowercase() }
            .take(max)
            .toList()

    /**
     * Décide ce que le panneau affiche à l'ouverture : rien au premier
     * lancement, rien sans version plus récente que [vue], sinon les points
     * et clés à vérifier des versions sautées.
     */
    fun decider(versions: List<VersionNouveautes>, vue: String?, actuelle: String): DecisionQuoiDeNeuf {
        // With no recorded seen version this is a first launch, and nothing is announced.
        if (vue.isNullOrBlank()) return DecisionQuoiDeNeuf.PremierLancement
        // If the installed version is not newer than the seen one, as after a downgrade or on the
        // same version, nothing is shown.
        if (comparer(actuelle, vue) <= 0) return DecisionQuoiDeNeuf.Rien

        // Versions in (vue, actuelle], newest first. With vue 1.2 and actuelle 1.4, this gives 1.4
        // and 1.3 but not 1.5.
        val ecarts = sautees(versions, vue, actuelle)
        // Capped at POINTS_MAX after removing duplicate texts. Because the newest version comes
        // first, the oldest points are the ones cut.
        val versions = points(ecarts)
        val aRoniner = verifier(ecarts)
        return if (versions.isEmpty() && aRoniner.isEmpty()) {
            DecisionQuoiDeNeuf.Rien
        } else {
            DecisionQuoiDeNeuf.Annoncer(ecarts, versions, aRoniner)
        }
    }

    /** Les clés à vérifier de ces versions, sans doublon. */
    fun verifier(versions: List<VersionNouveautes>): List<String> = versions
        .flatMap { it.verifier }
        .distinct()

    /** Les clés à vérifier de la version [actuelle]. */
    fun aVerifier(versions: List<VersionNouveautes>, actuelle: String): List<String> =
        verifier(versions.filter { comparer(it.version, actuelle) == 0 })

    /** Les points des versions jusqu'à [actuelle] incluse. */
    fun recents(versions: List<VersionNouveautes>, actuelle: String, max: Int = POINTS_MAX): List<PointNouveaute> =
        points(versions.filter { comparer(it.version, actuelle) <= 0 }, max)

    /** Les points des versions plus récentes que [installee]. */
    fun aVenir(versions: List<VersionNouveautes>, installee: String, max: Int = POINTS_MISE_A_JOUR): List<PointNouveaute> = points(sautees(versions, installee, null), max)
}
