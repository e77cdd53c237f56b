package fr.talraria.acemymusic.coeur

/**
 * Le contrôle des tags, part pure : raisons de la marque, libellés et
 * parcours des fichiers non contrôlés.
 */
object TagsControles {

    /** Les raisons de la marque. */
    const val CORRIGE = "corrige"
    /**
     * These strings key LIBELLES. A new reason needs an entry there and in RAISONS.
     */
    const val VERIFIE = "verifie"
    const val MUSICBRAINZ = "musicbrainz"
    const val EMPREINTE = "empreinte"

    /** Ordre fixe des raisons. */
    val RAISONS = listOf(CORRIGE, VERIFIE, MUSICBRAINZ, EMPREINTE)

    /** Libellé humain d'une raison. */
    val LIBELLES = mapOf(
        CORRIGE to "tags corrigés",
        VERIFIE to "tags vérifiés",
        MUSICBRAINZ to "identifiants MusicBrainz",
        EMPREINTE to "identifié par empreinte (AcoustID)"
    )

    /** Libellé de l'action qui marque les tags comme vérifiés. */
    const val ACTION = "Tags vérifiés, rien à changer"

    // --- Le ménage des fichiers jamais contrôlés -----------------------------

    const val MENAGE = "fichiers aux tags non contrôlés"
    /** Le bouton qui lance le ménage. */
    const val MENAGE_ACTION = "Commencer"
    /** L'ordre : les plus écoutés d'abord. */
    const val TRI = "Les plus écoutés d'abord"

    const val PUCE = "Non contrôlés"

    /** Retire la marque de vérification. */
    const val ANNULER = "↶ Tags non vérifiés"

    /** Le parcours des fichiers non contrôlés. */
    const val PARCOURS = "Contrôler les suivants"
    /** Le suivant non contrôlé de la liste, les vérifiés sautés ; null quand
     *  il n'en reste aucun. */
    fun <K> suivant(
        liste: List<Pair<K, Boolean>>,
        courant: K,
        /** Les éléments déjà passés pendant ce parcours. */
        passes: Set<K> = emptySet()
    ): K? {
        // Tout ce qui suit le courant, puis on reprend au début de la liste.
        val i = liste.indexOfFirst { it.first == courant }.let { if (it < 0) 0 else it + 1 }
        // The list is rotated to start just after the current item and wraps to the front. An
        // unknown current starts at index 0. The current item itself and those in passes are never
        // returned, even if unchecked.
        return (liste.drop(i) + liste.take(i)).firstOrNull {
            !it.second && it.first != courant && it.first !in passes
        }?.first
    }
    const val SUIVANT = "Fichier suivant ›"

    /**
     * Ce qui prouve qu'un titre a déjà été contrôlé, par ordre de priorité ;
     * null si rien ne le prouve.
     */
    fun raison(corrige: Boolean, verifie: Long?, ids: Identifiants): String? = when {
        // The first true test wins, in the same order as RAISONS.
        corrige -> CORRIGE
        // Zero or a negative value counts as not verified.
        verifie != null && verifie > 0 -> VERIFIE
        IdentifiantsMusicBrainz.identifie(ids) -> MUSICBRAINZ
        // Reached only when the MusicBrainz identification above is not established.
        IdentifiantsMusicBrainz.valeur(Identifiant.ACOUSTID_ID, ids.get(Identifiant.ACOUSTID_ID)) != null -> EMPREINTE
        else -> null
    }

    /** Les plus écoutés d'abord. */
    fun <T> trierEcoutes(l: List<T>, ecoutes: (T) -> Int): List<T> =
        l.sortedByDescending(ecoutes)
}
