package fr.talraria.acemymusic.coeur

import java.util.Locale

/**
 * Les dossiers de la bibliothèque.
 *
 * ## Le modèle
 *
 * Un titre de la bibliothèque a un `dossier` (son chemin relatif avec `/`, vide
 * pour la racine). À partir de la liste plate et sans rien relire sur disque,
 * [arbre] reconstitue l'**arborescence** avec, pour chaque nœud, ses titres
 * **sous lui** (récursif) et ceux qui y sont **directs** ([Noeud]).
 */
object DossiersBiblio {

    /** Un nœud de l'arbre : un dossier et ce qu'il contient, lui et ses descendants. */
    data class Noeud(
        /** Chemin relatif avec `/`. */
        val chemin: String,
        /** Titres sous ce dossier, sous-dossiers compris. */
        val titres: Int,
        /** Octets cumulés sous ce dossier. */
        val taille: Long,
        /** Titres directement dans ce dossier. */
        val directs: Int,
        /** Clés (en minuscules) des sous-dossiers immédiats, triées par nom. */
        val enfants: List<String>,
    ) {
        /** Le nom du dossier (sans son chemin parent). */
        val nom: String get() = chemin.substringAfterLast('/')
    }

    /**
     * L'arborescence d'une bibliothèque. Construite une fois par fiches,
     * interrogée ensuite sans effort.
     */
    class Arbre(
        private val noeuds: Map<String, Noeud>,
        val racines: List<String>,
    ) {
        /** Nombre de dossiers connus EN DEHORS de la racine. */
        val taille: Int get() = noeuds.size

        /** Le nœud d'un chemin, ou null s'il est inconnu. */
        fun noeud(chemin: String): Noeud? = noeuds[cle(chemin)]

        /** Les sous-dossiers directs d'un chemin (de la racine si `""`). */
        fun enfants(chemin: String): List<Noeud> = if (propre(chemin).isEmpty())
            racines.mapNotNull { noeuds[cle(it)] }
        else
            noeud(chemin)?.enfants?.mapNotNull { noeuds[cle(it)] } ?: emptyList()
    }

    // ---------------------------------------------------------------------
    // Purs (testables sans Android)
    // ---------------------------------------------------------------------

    /**
     * Normalise un chemin relatif : séparateurs `/`, pas de `« / »` en tête ni
     * en queue, pas de segments vides. `""` désigne la racine.
     */
    fun propre(chemin: String): String = chemin
        .trim()
        .replace('\\', '/')
        .split('/')
        .filter { it.isNotEmpty() }
        .joinToString("/")

    /** Clé de comparaison, insensible à la casse. */
    private fun cle(chemin: String): String = propre(chemin).lowercase(Locale.ROOT)

    /**
     * Vrai si [chemin] désigne [dossier] lui-même ou un de ses descendants.
     * `dans("Jazz/Miles", "Jazz")` → vrai ; `dans("Jazz/Miles", "Jazz", true)` →
     * faux ([seulement] ne retient que le dossier lui-même).
     */
    fun dans(chemin: String, dossier: String, seulement: Boolean = false): Boolean {
        val d = cle(chemin)
        val ref = cle(dossier)
        if (ref.isEmpty()) return !seulement || d.isEmpty()   // sous la racine = tout ce qui est sous "" ; seulement = à la racine même
        return d == ref || (!seulement && d.startsWith("$ref/"))
    }

    /**
     * Ce qui reste de [chemin] quand on enlève le préfixe [dossier] ; `""` si
     * [chemin] n'est pas sous [dossier].
     */
    fun relatif(chemin: String, dossier: String): String {
        val d = propre(chemin)
        val b = propre(dossier)
        if (b.isEmpty()) return d
        return if (d.length > b.length && d[b.length] == '/' &&
            d.substring(0, b.length).equals(b, ignoreCase = true)
        ) d.substring(b.length).trimStart('/') else ""
    }

    /**
     * Le fil d'Ariane d'un dossier : `[("Jazz", "Jazz"), ("Miles", "Jazz/Miles")]`,
     * chaque entrée étant (nom du segment, chemin jusqu'à lui).
     */
    fun ariane(dossier: String): List<Pair<String, String>> {
        val segs = propre(dossier).split('/').filter { it.isNotEmpty() }
        return segs.indices.map { i -> segs[i] to segs.subList(0, i + 1).joinToString("/") }
    }

    /**
     * Les titres d'un dossier (avec ses sous-dossiers, sauf [seulement]). L'ordre
     * de la liste d'entrée est **conservé**.
     */
    fun <T> titres(
        tous: List<T>,
        dossier: String,
        seulement: Boolean = false,
        dossierDe: (T) -> String,
    ): List<T> {
        val ref = cle(dossier)
        if (ref.isEmpty() && !seulement) return tous
        val prefixe = "$ref/"
        return tous.filter {
            val d = cle(dossierDe(it))
            if (seulement) d == ref else d == ref || d.startsWith(prefixe)
        }
    }

    /**
     * Les ids à ÉCOUTER dans un dossier : [affiches] (EN ORDRE) à partir de
     * [depuis], dédoublonné, plafonné. Vide si [depuis] est hors de la liste.
     */
    fun aEcouter(affiches: List<Long>, depuis: Int = 0): List<Long> =
        if (depuis !in affiches.indices) emptyList()
        else affiches.subList(depuis, affiches.size).distinct().take(MAX_ECOUTE)

    /** Plafond d'ouverture. */
    private const val MAX_ECOUTE = 200

    /**
     * Construit l'arborescence depuis n'importe quelle source de fiches.
     */
    fun <T> agreger(
        elements: Collection<T>,
        dossierDe: (T) -> String,
        tailleDe: (T) -> Long,
    ): Arbre {
        // Cumuls par chemin.
        class Acc(val chemin: String) {
            var titres = 0
            var taille = 0L
            var directs = 0
            val enfants = linkedSetOf<String>()
        }
        val acc = HashMap<String, Acc>()
        // Titres par dossier d'origine (pas d'un préfixe à l'autre).
        val directsParDossier = HashMap<String, IntArray>()
        val tailleParDossier = HashMap<String, Long>()
        for (e in elements) {
            val d = dossierDe(e)
            directsParDossier.getOrPut(d) { IntArray(1) }[0]++
            tailleParDossier[d] = (tailleParDossier[d] ?: 0L) + tailleDe(e)
        }
        for ((dossier, n) in directsParDossier) {
            val segs = propre(dossier).split('/').filter { it.isNotEmpty() }
            if (segs.isEmpty()) continue   // racine : pas de nœud, ses titres sont « à la racine »
            val t = tailleParDossier[dossier] ?: 0L
            var chem = StringBuilder()
            // Parcourt la chaîne : chaque préfixe cumule ET reconnaît son fils direct.
            var parent: Acc? = null
            for ((i, s) in segs.withIndex()) {
                if (i > 0) chem.append('/')
                chem.append(s)
                val ch = chem.toString()
                val noeud = acc.getOrPut(ch.lowercase(Locale.ROOT)) { Acc(ch) }
                noeud.titres += n[0]
                noeud.taille += t
                if (i == segs.lastIndex) noeud.directs += n[0]
                parent?.enfants?.add(noeud.chemin.lowercase(Locale.ROOT))
                parent = noeud
            }
        }
        val trier: (Collection<String>) -> List<String> = { liste ->
            liste.sortedWith(compareBy({ it.substringAfterLast('/') }, { it }))
        }
        val noeuds = LinkedHashMap<String, Noeud>()
        for ((cl, a) in acc) {
            noeuds[cl] = Noeud(a.chemin, a.titres, a.taille, a.directs, trier(a.enfants))
        }
        val racineEnfants = trier(noeuds.keys.filter { '/' !in it })
        return Arbre(noeuds, racineEnfants)
    }

    /**
     * Dernier arbre calculé, avec la liste de fiches (par identité) dont il provient.
     */
    @Volatile private var memoArbre: Pair<List<FicheBiblio>, Arbre>? = null

    /**
     * L'arbre des [fiches] de la bibliothèque, recalculé seulement si la liste
     * n'est pas la même instance que la dernière fois.
     */
    fun arbre(fiches: List<FicheBiblio>): Arbre {
        memoArbre?.let { if (it.first === fiches) return it.second }
        val a = agreger(fiches, FicheBiblio::dossier) { it.taille }
        memoArbre = fiches to a
        return a
    }

    /**
     * Le LIBELLÉ d'un dossier dans une liste.
     */
    fun libelle(dossier: String, seulement: Boolean): String =
        ProvenanceFichier.dossierLisible(dossier) +
            if (seulement) " (ce dossier seulement)" else " (et sous-dossiers)"

    /** Compteur de la vue : `"142 titres · 1,2 Go"`. */
    fun resume(noeud: Noeud): String =
        "${noeud.titres} titre${if (noeud.titres > 1) "s" else ""} · ${tailleLisible(noeud.taille)}"

    /** Une taille en octets, lisible en Mo ou en Go. */
    fun tailleLisible(octets: Long): String {
        val mo = octets / 1_048_576.0
        return when {
            mo >= 1024 -> String.format(Locale.FRANCE, "%,.1f Go", mo / 1024)
            else -> String.format(Locale.FRANCE, "%,.0f Mo", mo)
        }
    }

    const val PREFIXE = "dossier:"
    const val SEULEMENT = "Ce dossier seulement"
    const val PUCE = "Dossiers"
}
