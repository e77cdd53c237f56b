package fr.talraria.acemymusic.coeur

/**
 * Reprise de la dernière écoute locale de la bibliothèque. La file est mémorisée
 * avec un curseur et la position dans le titre courant.
 */
object RepriseLocale {

    /** Capture ce qui vient d'être lancé, selon l'écran et la sélection choisie. */
    fun commencer(
        ids: List<Long>,
        identite: (Long) -> Pair<Long, Long>?,
        origine: String,
        melange: Boolean,
        maintenant: Long,
        cle: (Long) -> String? = { null },
    ): EcouteLocale? {
        // Keeps the first occurrence of each id, then caps the queue at 200 entries; ids past the
        // 200th are not stored.
        val retenu = ids.distinct().take(200)
        if (retenu.isEmpty()) return null
        val fichiers = retenu.map { id ->
            val paire = identite(id)
            // An id with no identity is still queued, with 0 for both fields, so one unknown file
            // does not stop the capture.
            FichierRepris(id, paire?.first ?: 0L, paire?.second ?: 0L, cle(id))
        }
        return EcouteLocale(
            fichiers = fichiers,
            courant = 0,
            positionMs = 0L,
            origine = origine.ifBlank { Origine.TOUT },
            melange = melange,
            le = maintenant,
        )
    }

    fun serialiser(e: EcouteLocale): String = json.encodeToString(EcouteLocale.serializer(), e)

    /**
     * Garde-fou de forme : une file vide ou une origine vide ne se rejouent pas ; le curseur
     * et la position sont ramenés dans leurs bornes.
     */
    fun lire(texte: String?): EcouteLocale? {
        if (texte.isNullOrBlank()) return null
        // Unreadable or malformed JSON returns null instead of throwing.
        val e = runCatching { json.decodeFromString(EcouteLocale.serializer(), texte) }.getOrNull() ?: return null
        // This emptiness check must come before the copy: coerceIn(0, size - 1) needs size - 1 ≥
        // 0.
        if (e.fichiers.isEmpty() || e.origine.isBlank()) return null
        return e.copy(
            courant = e.courant.coerceIn(0, e.fichiers.size - 1),
            positionMs = e.positionMs.coerceAtLeast(0L),
        )
    }

    /**
     * Mémorise le titre joué. S'il est déjà dans la file, le curseur s'y place ;
     * sinon il remplace le titre qui suit le curseur.
     */
    fun morceau(e: EcouteLocale, id: Long, maintenant: Long): EcouteLocale {
        val deja = e.ids.indexOf(id)
        // Moves the cursor to a title already queued, even backwards, and restarts its position.
        if (deja >= 0) return e.copy(courant = deja, positionMs = 0L, le = maintenant)
        // On the last entry the index stays put, so the current title is overwritten rather than
        // appended; the queue size never changes. Example: 3 entries, courant 2 → index 2.
        val index = (e.courant + 1).coerceAtMost(e.fichiers.size - 1)
        val fichiers = e.fichiers.toMutableList()
        fichiers[index] = FichierRepris(id, 0L, 0L, null)
        return e.copy(fichiers = fichiers, courant = index, positionMs = 0L, le = maintenant)
    }

    /** Repointe le titre `avant` vers l'identifiant `apres`, sauf si celui-ci est déjà dans la file. */
    fun remplacer(e: EcouteLocale, avant: Long, apres: Long): EcouteLocale {
        val index = e.ids.indexOf(avant)
        // Refusing an `apres` already in the queue keeps ids unique.
        if (index < 0 || avant == apres || apres in e.ids) return e
        return e.copy(fichiers = e.fichiers.mapIndexed { i, f -> if (i == index) f.copy(id = apres) else f })
    }

    /** Ne garde que la position du titre qui est vraiment en cours d'ecoute. */
    fun position(e: EcouteLocale, id: Long, positionMs: Long, maintenant: Long): EcouteLocale {
        // A position reported for any id but the current one leaves the state unchanged.
        if (e.fichierCourant?.id != id) return e
        return e.copy(positionMs = positionMs.coerceAtLeast(0L), le = maintenant)
    }

    /**
     * Retire les titres absents, en plaçant le curseur sur le premier titre gardé à partir
     * du curseur actuel. Null si rien ne restera à jouer.
     *
     * Un titre absent est d'abord cherché par `retrouver` ; les doublons sont écartés.
     */
    fun nettoyer(
        e: EcouteLocale,
        present: (Long) -> Boolean,
        retrouver: (FichierRepris) -> Long?,
    ): EcouteLocale? {
        val fichiers = mutableListOf<FichierRepris>()
        var courant = -1
        var positionMs = e.positionMs
        // The duplicate check runs against entries already kept, so the earliest one wins,
        // including an id found by `retrouver` that a later present entry also has.
        e.fichiers.forEachIndexed { i, f ->
            val cible = (if (present(f.id)) f.id else retrouver(f))?.takeUnless { r ->
                fichiers.any { it.id == r }
            }
            if (cible == null) {
                // The saved position belonged to the dropped current title, so it restarts at 0.
                if (i == e.courant) positionMs = 0L
            } else {
                // The cursor lands on the first kept entry at or after the old one. Example: [a,
                // b, c], courant 1, b absent → [a, c], courant 1.
                if (i >= e.courant && courant < 0) courant = fichiers.size
                fichiers += f.copy(id = cible)
            }
        }
        // Null when nothing remains from the cursor onwards, even if earlier entries were kept.
        if (courant < 0) return null
        return e.copy(fichiers = fichiers, courant = courant, positionMs = positionMs)
    }

    /**
     * Remplit les clés absentes à l'aide de `cle`. Les clés déjà connues ne sont jamais
     * recalculées.
     */
    fun completerCles(e: EcouteLocale, cle: (Long) -> String?): EcouteLocale {
        if (e.fichiers.all { it.cle != null }) return e
        var change = false
        val fichiers = e.fichiers.map { f ->
            if (f.cle != null) return@map f
            val trouvee = cle(f.id) ?: return@map f
            change = true
            f.copy(cle = trouvee)
        }
        // Returns the same instance when no key could be filled.
        return if (change) e.copy(fichiers = fichiers) else e
    }

    /** Ce qui reste à jouer : le titre courant puis la suite de la file. */
    fun aJouer(e: EcouteLocale): List<Long> = e.ids.drop(e.courant)

    fun temps(ms: Long): String {
        if (ms < 0) return ""
        // Integer division truncates: 3_725_000 ms → "1:02:05", 65_400 ms → "1:05".
        val total = ms / 1_000
        val h = total / 3_600; val m = (total / 60) % 60; val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    fun detail(titre: String, e: EcouteLocale, dureeMs: Long): String {
        val position = buildString {
            append(temps(e.positionMs))
            if (dureeMs > 0) append(" / ").append(temps(dureeMs))
        }
        // The cursor is shown 1-based: courant 0 of 5 → "1 sur 5".
        return listOf(titre.ifBlank { "Titre inconnu" }, position, "${e.courant + 1} sur ${e.fichiers.size}")
            .joinToString(" · ")
    }

    /** Libellés qui nomment l'origine d'une écoute. */
    object Origine {
        const val TOUT = "Bibliothèque · Tout"
        const val LIBRES = "Bibliothèque · Libres de droits"
        const val LONGS = "Bibliothèque · Mixes et longs"
        const val NON_CONTROLES = "Bibliothèque · Non contrôlés"
        const val SANS_POCHETTE = "Bibliothèque · Sans pochette"

        fun album(nom: String) = "Album $nom"
        fun artiste(nom: String) = "Artiste $nom"
        fun dossier(chemin: String) = "Dossier ${ProvenanceFichier.dossierLisible(chemin)}"
        fun liste(nom: String) = "Liste : $nom"
        fun fichier(titre: String) = "Bibliothèque · ${titre.ifBlank { "un titre" }}"

        /** Libellé d'une sélection sans nom. */
        fun selection(n: Int) = if (n > 1) "Sélection de $n titres" else "Sélection d'un titre"

        fun recherche(q: String) = "Recherche « ${q.trim()} »"
    }
}
