package fr.talraria.acemymusic.coeur

/**
 * Détection PURE des dossiers devenus vides après suppression de titres.
 *
 * Ne touche aucun stockage : le plan ([Plan]) est une liste de chemins, de
 * la feuille vers la racine (on détruit toujours le plus profond). La liste
 * des entrées d'un dossier est fournie par l'appelant (cf. [plan]).
 */
object DossiersVides {

    /** Un enfant de dossier pour l'analyse : nom + nature. */
    data class Entree(val nom: String, val dossier: Boolean = false)

    /** Fichiers purement techniques, supprimés avec le dossier qui ne
     *  contient qu'eux (`.nomedia`, `Thumbs.db`…). */
    val TECHNIQUES = setOf(".nomedia", "thumbs.db", ".ds_store", "desktop.ini")

    /** Vignettes/covers orphelines, traitées comme des fichiers techniques. */
    val IMAGES_ORPHELINES = setOf("cover.jpg", "folder.jpg")

    /**
     * Racines standard (chemins relatifs de premier niveau, en minuscules),
     * jamais supprimées.
     */
    val RACINES = setOf(
        "music", "download", "downloads", "documents", "podcasts", "alarms",
        "ringtones", "notifications", "recordings", "audiobooks", "dcim",
        "pictures", "movies"
    )

    /** Garde-fou contre les arborescences par liens symboliques ou pathologiques. */
    const val MAX_EXAMINES = 20_000

    /** Normalise un chemin relatif (séparateur `/`, sans espace ni `/` parasite). */
    fun propre(d: String): String = d.trim().replace('\\', '/').trim('/')

    /** Racines standard, dossiers NewPipe et dossiers protégés par l'utilisateur. */
    fun protege(d: String, proteges: Collection<String> = emptyList()): Boolean {
        val c = propre(d)
        if (c.isEmpty()) return true
        val parties = c.split('/')
        if (parties.size == 1 && parties[0].lowercase() in RACINES) return true
        // Un dossier nommé NewPipe n'est jamais supprimé.
        if (parties.last().equals("NewPipe", true)) return true
        return proteges.any { propre(it).equals(c, ignoreCase = true) }
    }

    /**
     * Noms des entrées si le dossier est « VIDE fonctionnellement » (aucun
     * sous-dossier, et uniquement des fichiers techniques — `.nomedia`,
     * `Thumbs.db`, `desktop.ini`, `.DS_Store` — ou des covers orphelines),
     * sinon `null`. Ces fichiers seront supprimés avec le dossier.
     */
    fun techniques(entrees: List<Entree>): List<String>? {
        if (entrees.any { it.dossier }) return null
        val noms = entrees.map { it.nom }
        val tous = noms.all {
            it.lowercase() in TECHNIQUES || it.lowercase() in IMAGES_ORPHELINES
        }
        return if (tous) noms else null
    }

    /**
     * Plan d'élagage depuis [depart] (le plus profond d'abord) : remonte tant
     * que le dossier est vide-fonctionnellement et non protégé, pour emporter
     * tout l'arbre mort d'un coup. Les nœuds protégés ne sont JAMAIS inclus,
     * et le premier dossier qui n'est pas vide-fonctionnellement stoppe la
     * remontée. `lister(chemin)` fournit les entrées d'un dossier, ou `null`
     * s'il est inaccessible (arrêt sans rien jeter d'indéterminé).
     */
    fun plan(depart: String, proteges: Collection<String> = emptyList(), lister: (String) -> List<Entree>?): Plan {
        val dossiers = mutableListOf<String>()
        val techs = mutableListOf<String>()
        var courant = propre(depart)
        // Le sous-dossier qu'on vient de retenir : on l'exclut du contrôle du
        // parent (déjà planifié lui-même). On ignore donc son homonyme ; tout
        // AUTRE dossier encore présent prouve que le parent n'est pas vide.
        var aIgnorer: String? = null
        while (!protege(courant, proteges)) {
            val ent = lister(courant) ?: break
            val lus = ent.filterNot { it.dossier && aIgnorer != null && it.nom.equals(aIgnorer, ignoreCase = true) }
            val tech = techniques(lus) ?: break
            dossiers.add(courant)
            tech.forEach { techs.add("$courant/$it") }
            aIgnorer = courant.substringAfterLast('/')
            courant = courant.substringBeforeLast('/', "")
        }
        return Plan(dossiers, techs)
    }

    /**
     * Cherche sous [racines] les sous-arbres entièrement composés de dossiers
     * vides-fonctionnellement, hors dossiers protégés ; les enfants sont
     * planifiés avant leur parent. `lister(chemin)` renvoie les enfants
     * directs, ou `null` s'il est inaccessible.
     *
     * `max` borne le nombre de dossiers examinés ; la profondeur est bornée à 32.
     */
    fun trouver(
        racines: Collection<String>,
        proteges: Collection<String> = emptyList(),
        max: Int = MAX_EXAMINES,
        lister: (String) -> List<Entree>?
    ): Plan {
        val dossiers = mutableListOf<String>()
        val techs = mutableListOf<String>()
        val visites = hashSetOf<String>()
        var examines = 0
        fun vide(d: String, profondeur: Int): Boolean {
            if (!visites.add(d.lowercase())) return false
            if (++examines > max || profondeur > 32) return false
            val ent = lister(d) ?: return false
            var tousEnfantsVides = true
            for (e in ent) {
                if (e.dossier) {
                    val sous = if (d.isEmpty()) e.nom else "$d/${e.nom}"
                    if (!vide(sous, profondeur + 1)) tousEnfantsVides = false
                }
            }
            val tech = techniques(ent.filterNot { it.dossier })
            if (tousEnfantsVides && tech != null && !protege(d, proteges)) {
                dossiers.add(d)
                tech.forEach { techs.add("$d/$it") }
                return true
            }
            return false
        }
        racines.map(::propre).distinct().sortedBy { it.length }.forEach { vide(it, 0) }
        return Plan(dossiers, techs)
    }

    /** Libellé après purge (null si rien supprimé) : le dernier dossier de la liste. */
    fun message(dossiers: List<String>): String? =
        dossiers.lastOrNull()?.let { "dossier « ${propre(it)} » vide supprimé" }

    data class Plan(val dossiers: List<String>, val techniques: List<String>) {
        val vide get() = dossiers.isEmpty()
    }
}
