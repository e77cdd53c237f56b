package fr.talraria.acemymusic.lecture

import android.os.Bundle
import androidx.media3.session.SessionCommand

/**
 * Les **commandes applicatives** du lecteur, et les valeurs sentinelles de la minuterie.
 *
 * Les noms de commande portent le préfixe du paquet.
 */
object CommandesLecteur {
    /** Ajouter un fichier à la file (clés [FICHIER] / [PLACE]). */
    val AJOUTER_FILE: SessionCommand =
        SessionCommand("$PREFIXE" + "AJOUTER_FILE", Bundle.EMPTY)

    /** Commande du mode aléatoire. */
    val ALEATOIRE: SessionCommand =
        SessionCommand("$PREFIXE" + "ALEATOIRE", Bundle.EMPTY)

    /** Commande du mode de répétition. */
    val REPETER: SessionCommand =
        SessionCommand("$PREFIXE" + "REPETER", Bundle.EMPTY)

    /** Commande de la minuterie (clé [MINUTES]). */
    val MINUTERIE: SessionCommand =
        SessionCommand("$PREFIXE" + "MINUTERIE", Bundle.EMPTY)

    /** Toutes les commandes, pour ne pas les oublier à l'enregistrement. */
    val TOUTES: List<SessionCommand> = listOf(AJOUTER_FILE, ALEATOIRE, REPETER, MINUTERIE)

    // ---- Arguments ----

    /** Clé de l'**identifiant du fichier** d'une commande. */
    const val FICHIER = "fichier"

    /** Clé de l'**index de file** d'une commande. */
    const val PLACE = "place"

    /** Clé du **nombre de minutes** d'une commande de minuterie. */
    const val MINUTES = "minutes"

    /** Annuler la minuterie. */
    const val MIN_ANNULER = -1

    /** Couper à la fin du morceau en cours. */
    const val MIN_FIN_DU_MORCEAU = 0

    /** Valeur sentinelle de fin. */
    const val FIN = -2

    /** Valeur sentinelle « ensuite ». */
    const val ENSUITE = -1

    /**
     * As a const, it is inlined into the command names above, giving names like
     * "fr.talraria.acemymusic.ALEATOIRE". Declaring it after them is therefore harmless.
     */
    private const val PREFIXE = "fr.talraria.acemymusic."

    /** Arguments à joindre à une commande [AJOUTER_FILE]. */
    fun ajouterFile(
        fichier: Long,
        place: Int,
    ): Bundle =
        Bundle().apply {
            // The file id is stored as a Long and the place as an Int. Readers must use getLong
            // and getInt, because a mismatched type returns the default value.
            putLong(FICHIER, fichier)
            putInt(PLACE, place)
        }

    /** Arguments à joindre à une commande [MINUTERIE]. */
    fun minuterie(minutes: Int): Bundle = Bundle().apply { putInt(MINUTES, minutes) }
}
