package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Réconciliation paresseuse des clés audio `a:…` posées sur les fichiers m4a.
 *
 * - [dresser] retient chaque fiche m4a à clé `a:` ;
 * - [decider] tranche d'après la fiche relue :
 *   - fiche absente → `Retirer` ;
 *   - clé non vide et différente de l'ancienne → `Suivre(cle)` ;
 *   - sinon → `Relire`.
 * - [retirer] ôte les fichiers traités de l'état.
 *
 * Cœur pur : ni IO, ni Android.
 */
object MigrationClesM4a {

    /** Version de la règle de migration m4a. Un état dressé avec une règle
     * antérieure n'est pas considéré comme fini. */
    const val REGLE = 2

    /**
     * Unknown keys are ignored, so a stored state carrying extra fields still decodes. Defaults
     * are encoded, so `regle` is always written, even at 0.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** La vue d'une fiche utile à la migration. */
    data class Fiche(val id: Long, val nom: String, val cleAudio: String?)

    /** La décision prise pour une fiche en migration. */
    sealed interface Decision {
        data class Suivre(val cle: String) : Decision
        data object Relire : Decision
        data object Retirer : Decision
    }

    /** L'état persisté de la migration des morceaux m4a. */
    @Serializable
    data class Etat(
        /** Règle de migration avec laquelle l'état a été dressé. */
        val regle: Int = 0,
        /** `Fiche.id` → clé d'origine `a:…`. */
        val aMigrer: Map<String, String> = emptyMap(),
    ) {
        /** Achevée quand la règle est à jour et la table vide. */
        val fini: Boolean get() = regle >= REGLE && aMigrer.isEmpty()
    }

    /** Retient chaque fiche au format m4a dont la clé commence par `a:`. */
    fun dresser(fiches: Collection<Fiche>): Etat = Etat(
        regle = REGLE,
        aMigrer = fiches
            .filter { CleAudio.format(it.nom) == "m4a" && it.cleAudio?.startsWith("a:") == true }
            .associate { it.id.toString() to it.cleAudio!! },
    )

    /** Décide du sort d'une fiche d'après sa version relue. */
    fun decider(ancienne: String, fiche: Fiche?): Decision {
        // A record that can no longer be read back leaves the table for good.
        if (fiche == null) return Decision.Retirer
        val cle = fiche.cleAudio
        // A null, empty or unchanged key gives `Relire`, so the entry stays in the table for a
        // later pass.
        return when {
            // Any non-empty key that differs from the old one is followed, even one that still
            // starts with `a:`.
            !cle.isNullOrEmpty() && cle != ancienne -> Decision.Suivre(cle)
            else -> Decision.Relire
        }
    }

    /** Retire les fichiers donnés de la table ; l'état est rendu tel quel
     * si aucun n'y figure. */
    fun retirer(e: Etat, fichiers: Collection<String>): Etat {
        // When no key matches, the same instance is returned with no copy made.
        if (e.aMigrer.keys.any { it in fichiers }) {
            // The map minus a set drops every listed key. Names absent from the table are ignored.
            return e.copy(aMigrer = e.aMigrer - fichiers.toSet())
        }
        return e
    }

    /** Encodage en JSON (kotlinx.serialization). */
    fun encoder(e: Etat): String = json.encodeToString(Etat.serializer(), e)

    /** Décodage — l'absent ou l'illisible rend un état vide. */
    fun decoder(texte: String?): Etat =
        texte?.let { runCatching { json.decodeFromString(Etat.serializer(), it) }.getOrNull() }
            ?: Etat()
}
