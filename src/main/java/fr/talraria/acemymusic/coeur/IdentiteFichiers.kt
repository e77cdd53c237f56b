package fr.talraria.acemymusic.coeur

import kotlin.math.abs

/**
 * Identité logique des fichiers et résolution des chemins changeants.
 *
 * Une référence est d'abord cherchée par sa clé, puis par son chemin, et en
 * dernier recours par MBID ou Chromaprint avec une durée proche.
 */
object IdentiteFichiers {
    const val ECART_DUREE_MS = 2000L

    /** Référence minimale et portable vers un morceau local. */
    data class Ref(
        val cle: String? = null,
        val chemin: String? = null,
        val dureeMs: Long? = null,
        val mbid: String? = null,
        val chromaprint: String? = null,
        val aRetrouver: Boolean = false
    )

    enum class Statut(val code: String) {
        /** Le morceau est trouvé par sa clé ou par son chemin. */
        PRESENT("present"),

        /** Une autre copie du même morceau a été trouvée. */
        REMPLACE("remplace"),

        /** Aucune copie fiable n'est disponible. */
        INTROUVABLE("introuvable")
    }

    enum class StatutMigration(val code: String) {
        /** Ancienne référence convertie vers une clé. */
        MIGRE("migre"),

        /** Aucune clé n'est encore disponible pour ce chemin. */
        ATTENTE("attente"),

        /** Entrée signalée pour retrouver le titre. */
        A_RETROUVER("a_retrouver"),

        /** Référence disposant déjà d'une clé. */
        DEJA("deja")
    }

    data class Resolution(
        val statut: Statut,
        val chemin: String? = null,
        val par: String? = null
    )

    data class Migration(
        val statut: StatutMigration,
        val ref: Ref
    )

    fun memeMorceau(
        ref: Ref,
        f: Ref,
        similaire: ((String, String) -> Boolean)? = null
    ): Boolean {
        /**
         * Without close durations no identifier is trusted, not even an equal MBID.
         */
        if (!dureeProche(ref.dureeMs, f.dureeMs)) return false

        // MBID plus durée constitue l'égalité affirmée par cet identifiant.
        if (!ref.mbid.isNullOrEmpty() && ref.mbid == f.mbid) return true

        val empreinteReference = ref.chromaprint
        val empreinteCandidat = f.chromaprint
        /**
         * With no MBID match, both fingerprints must be present before comparing them exactly or
         * through the optional similarity test.
         */
        if (empreinteReference.isNullOrEmpty() || empreinteCandidat.isNullOrEmpty()) return false

        return empreinteReference == empreinteCandidat ||
            similaire?.invoke(empreinteReference, empreinteCandidat) == true
    }

    /**
     * Résout une référence dans l'ordre : clé exacte, même chemin sans conflit
     * de clé, puis correspondance prudente par MBID/Chromaprint/durée.
     */
    fun resoudre(
        ref: Ref,
        fichiers: List<Ref>,
        similaire: ((String, String) -> Boolean)? = null
    ): Resolution {
        val cle = ref.cle
        if (!cle.isNullOrEmpty()) {
            val correspondantsCle = fichiers.filter { it.cle == cle }
            if (correspondantsCle.isNotEmpty()) {
                // Among files sharing the key, the one at the same path wins, so a duplicate
                // elsewhere never shifts the resolved path.
                val choix = correspondantsCle.firstOrNull { it.chemin == ref.chemin }
                    ?: correspondantsCle.first()
                return Resolution(Statut.PRESENT, choix.chemin, "cle")
            }
        }

        val memeChemin = ref.chemin
            ?.takeIf { it.isNotEmpty() }
            ?.let { chemin -> fichiers.find { it.chemin == chemin } }
        // Reached only when no file shares the key, so two non-empty keys here always differ and
        // the path alone cannot override them.
        if (memeChemin != null && (cle.isNullOrEmpty() || memeChemin.cle.isNullOrEmpty())) {
            return Resolution(Statut.PRESENT, ref.chemin, "chemin")
        }

        // Parmi les copies équivalentes, la durée la plus proche l'emporte.
        val remplacements = fichiers
            .filter { it.cle != cle && memeMorceau(ref, it, similaire) }
            .minByOrNull { abs(it.dureeMs!! - ref.dureeMs!!) }

        return if (remplacements != null) {
            Resolution(Statut.REMPLACE, remplacements.chemin, "acoustid")
        } else {
            Resolution(Statut.INTROUVABLE)
        }
    }

    /** Migre une entrée historique sans jamais inventer une clé sans preuve. */
    fun migrer(ancienne: Ref, fichiers: List<Ref>): Migration {
        if (!ancienne.cle.isNullOrEmpty()) return Migration(StatutMigration.DEJA, ancienne)

        val correspondance = fichiers.find { it.chemin == ancienne.chemin }
            ?: return Migration(StatutMigration.A_RETROUVER, ancienne.copy(aRetrouver = true))

        val cle = correspondance.cle
        // A file found at that path but without a key leaves the entry unchanged until a key
        // exists.
        if (cle.isNullOrEmpty()) return Migration(StatutMigration.ATTENTE, ancienne)

        return Migration(
            StatutMigration.MIGRE,
            Ref(
                cle = cle,
                chemin = correspondance.chemin ?: ancienne.chemin,
                dureeMs = correspondance.dureeMs ?: ancienne.dureeMs,
                // Les champs absents sont repris de l'ancienne référence.
                mbid = correspondance.mbid ?: ancienne.mbid,
                chromaprint = correspondance.chromaprint ?: ancienne.chromaprint,
                aRetrouver = false
            )
        )
    }

    /**
     * Both durations must be known and positive, and the gap is inclusive: 180000 and 182000 ms
     * match, 180000 and 182001 ms do not.
     */
    private fun dureeProche(a: Long?, b: Long?) =
        a != null && b != null && a > 0 && b > 0 && abs(a - b) <= ECART_DUREE_MS
}
