package fr.talraria.acemymusic.coeur

import java.util.concurrent.ConcurrentHashMap

/**
 * Cœur pur des garde-fous d'association : un fichier candidat doit être
 * écouté avant d'être associé.
 */
object EcouteCandidat {

    /** Temps d'écoute cumulé nécessaire pour qu'un fichier compte comme écouté. */
    const val ECOUTE_MIN_MS = 3_000L

    /** Saut en avant de la lecture. */
    const val SAUT_MS = 30_000L

    /** Dès cette durée de fichier, la lecture démarre à [DEPART_MS]. */
    const val DEPART_SI_DUREE_MIN_MS = 40_000L

    /** Position de départ de la lecture pour un fichier assez long. */
    const val DEPART_MS = 20_000L

    /** Message affiché quand le fichier n'a pas encore été écouté. */
    const val ECOUTER_AVANT = "Écoutez le fichier avant de l'associer"

    /** Position après un saut en avant, sans dépasser la dernière seconde du fichier. */
    fun sautMs(positionMs: Long, dureeMs: Long): Long {
        val cible = positionMs + SAUT_MS
        // At 1000 ms or less, no cap applies. For example, position 50 000 in a 60 000 file gives
        // min(80 000, 59 000) = 59 000.
        return if (dureeMs > 1000L) minOf(cible, dureeMs - 1000) else cible
    }

    /** Une empreinte suffit ; sinon, il faut avoir écouté le fichier. */
    fun associable(source: SuggestionsAssociation.Source?, ecoute: Boolean): Boolean =
        source == SuggestionsAssociation.Source.EMPREINTE || ecoute

    /** Par où commencer l'écoute. */
    fun departMs(dureeMs: Long): Long =
        if (dureeMs >= DEPART_SI_DUREE_MIN_MS) DEPART_MS else 0L

    /**
     * Suivi des fichiers écoutés : seul le temps de lecture continue compte,
     * un saut ne s'ajoute jamais au cumul.
     */
    class Ecoutes {
        private var courant: Long? = null
        private var cumul = 0L
        private var dernier: Long? = null
        private val ecoutes = ConcurrentHashMap.newKeySet<Long>()

        fun estEcoute(id: Long): Boolean = ecoutes.contains(id)

        fun tous(): Set<Long> = ecoutes.toSet()

        @Synchronized
        fun debut(id: Long) {
            // Restarting the same file keeps its accumulated time; only a new id resets it.
            if (courant != id) {
                courant = id
                cumul = 0L
            }
            dernier = null
        }

        @Synchronized
        fun saut() { dernier = null }

        /** Vrai la première fois que [id] atteint [ECOUTE_MIN_MS] d'écoute. */
        @Synchronized
        fun avancer(id: Long, positionMs: Long): Boolean {
            if (courant != id) debut(id)
            val avant = dernier
            // Seules les petites avancées comptent comme lecture continue.
            if (avant != null && positionMs > avant && positionMs - avant < 1500L)
                // For example, 20 000 then 21 000 adds 1000. 20 000 then 25 000 adds nothing, and
                // moving backwards never counts.
                cumul += positionMs - avant
            dernier = positionMs
            // add runs only past the threshold and is false once the id is stored, so true comes
            // at most once per id.
            return cumul >= ECOUTE_MIN_MS && ecoutes.add(id)
        }

        @Synchronized
        fun fin() {
            courant = null
            dernier = null
            cumul = 0L
        }
    }
}
