package fr.talraria.acemymusic.coeur

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Cache mémoire des [ClesFiche], indexé par id de fiche.
 *
 * Invalidation paresseuse : une entrée n'est réutilisée que si les champs
 * dont dérivent les clés (nom, artiste, titre, album, modifié, taille)
 * n'ont pas changé ; sinon les clés sont recalculées.
 */
object CacheBiblio {
    /** Plafond dur : au-delà, le cache repart de zéro plutôt que de croître. */
    private const val MAX = 100_000

    private class Entree(val signature: Signature, val cles: ClesFiche)

    /** Les champs dont dérivent les clés. */
    private data class Signature(
        val nom: String,
        val artiste: String,
        val titre: String,
        val album: String,
        val modifie: Long,
        val taille: Long,
    )

    private val memoire = ConcurrentHashMap<Long, Entree>()
    private val nCalculs = AtomicLong()

    /** Calculs effectués depuis le démarrage. */
    val calculs: Long get() = nCalculs.get()

    /** Clés du fichier, mémoïsées. */
    fun cles(f: FicheBiblio): ClesFiche {
        val signature =
            Signature(f.nom, f.artiste, f.titre, f.album, f.modifie, f.taille)
        /**
         * An entry is reused only when its stored signature matches. A changed file under the same
         * id recomputes and overwrites it.
         */
        memoire[f.id]
            ?.takeIf { it.signature == signature }
            ?.let { return it.cles }
        val cles = calculer(f)
        /**
         * Reaching MAX empties every entry instead of evicting one, so the following calls all
         * recompute.
         */
        if (memoire.size >= MAX) memoire.clear()
        memoire[f.id] = Entree(signature, cles)
        return cles
    }

    /** Réchauffe le cache sur la liste donnée. */
    fun preparer(fiches: Collection<FicheBiblio>) {
        // Each value is read only for its side effect and then discarded.
        for (f in fiches) f.cles
    }

    fun vider() {
        memoire.clear()
    }

    private fun calculer(f: FicheBiblio): ClesFiche {
        // Counts every miss, including recomputations after a signature change or a clear.
        nCalculs.incrementAndGet()
        val morceau = f.morceau()
        // Identité principale du morceau, à défaut celle de la fiche.
        val (artiste, titre) = IndexLocal.identitePrincipale(morceau)
            ?: (f.artiste to f.titre)
        // Texte normalisé regroupant artiste, titre, album et nom du fichier.
        val texteSimilarite = Recherche.normaliser(
            listOf(f.artiste, f.titre, f.album, f.nom).joinToString(" "),
        )
        return ClesFiche(artiste, titre, texteSimilarite)
    }
}
