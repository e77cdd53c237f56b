package fr.talraria.acemymusic.coeur

object FichierDeplace {

    // ── Déplacement (suivre le morceau vers son nouvel emplacement) ────────────

    data class Fiche(val id: Long, val cle: String?, val taille: Long, val dureeMs: Long, val sha: String? = null)

    /** Ce qu’on fait après l’échec d’un fichier : reprendre ailleurs, passer au suivant ou s’arrêter. */
    sealed interface Suite {
        data object Passer : Suite
        data class Reprendre(val id: Long, val positionMs: Long) : Suite
        data object Arreter : Suite
    }

    /** Candidat à un fichier introuvable : une autre fiche de même clé, sinon le même fichier selon [MemeFichier]. */
    fun remplacant(ancien: Fiche, fiches: Collection<Fiche>, exclus: Set<Long> = setOf(ancien.id)): Fiche? {
        // Ids in exclus are never returned. By default only the old entry is excluded, so it
        // cannot be its own replacement.
        val ouverts = fiches.filter { it.id !in exclus }
        // A null or blank key skips the key match, so entries never pair up just by sharing an
        // empty key.
        ancien.cle?.takeIf { it.isNotBlank() }?.let { cle ->
            ouverts.firstOrNull { it.cle == cle }?.let { return it }
        }
        // Sans clé commune : comparaison de la taille, de la durée et du hash.
        return ouverts.firstOrNull { MemeFichier.meme(ancien.taille, ancien.dureeMs, ancien.sha, it.taille, it.dureeMs, it.sha) }
    }

    /**
     * Fichier à jouer juste après l’échec : le remplaçant trouvé (avec sa position), sinon on passe au suivant
     * tant qu’il en reste un et que les échecs de suite restent sous [ECHECS_MAX].
     */
    fun suite(retrouve: Long?, positionMs: Long, aUnSuivant: Boolean, echecsDeSuite: Int): Suite = when {
        // A negative position is clamped, so -300 resumes at 0.
        retrouve != null -> Suite.Reprendre(retrouve, positionMs.coerceAtLeast(0))
        // With ECHECS_MAX = 5, counts 0 to 4 move to the next file. A count of 5 stops, and so
        // does having no next file.
        echecsDeSuite < ECHECS_MAX && aUnSuivant -> Suite.Passer
        else -> Suite.Arreter
    }

    /**
     * Entrées non présentes à réparer, avec leur nouvel identifiant, à partir de la file.
     * presents = identifiants encore présents ; courant = index à ne jamais toucher.
     */
    fun aRefaire(file: List<Long?>, presents: Set<Long>, courant: Int, retrouver: (Long) -> Long?): List<Pair<Int, Long>> =
        file.mapIndexedNotNull { i, id ->
            if (id == null || i == courant || id in presents) return@mapIndexedNotNull null
            val neuf = retrouver(id)
            // A lookup that returns the same id leaves nothing to repair, so it is dropped like a
            // null result.
            neuf?.takeIf { it != id }?.let { i to it }
        }

    // ── Robustesse (fichier coupé en cours de lecture au lieu d’être absent) ───

    /** Une adresse distante qui a déjà joué et est en lecture : coupure à reconnecter, pas fichier déplacé. */
    fun coupure(local: Boolean, aJoue: Boolean, enLecture: Boolean): Boolean =
        !local && aJoue && enLecture

    /** Adresse d’un fichier présent sur ce téléphone. */
    fun adresseLocale(schema: String?): Boolean = schema?.lowercase() in SCHEMAS_LOCAUX

    /**
     * Schemes are lowercased before the check, so "FILE" counts as local. A null scheme is never
     * local.
     */
    private val SCHEMAS_LOCAUX = setOf("content", "file", "android.resource")

    /** Nombre d’échecs de suite au-delà duquel on s’arrête au lieu de passer au suivant. */
    const val ECHECS_MAX = 5
    /** Message d’un arrêt sur échec. */
    const val MESSAGE_ARRET = "Fichier introuvable."
    const val MESSAGE_PASSE = "Fichier introuvable, passé au suivant"
}
