package fr.talraria.acemymusic.coeur

import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest

/**
 * Garde-fous de l'écriture d'un fichier local : verdict, place libre,
 * messages d'erreur et empreinte des octets.
 */
object EcritureLocale {

    /** Plafond de ce qu'on garde en mémoire pendant une écriture. */
    const val EN_MEMOIRE_MAX = 32L shl 20 // 32 Mo

    /** Marge laissée une fois les copies posées : de quoi ne pas étrangler le téléphone. */
    const val MARGE_DISQUE = 16L shl 20 // 16 Mo

    /**
     * Vérifie qu'il reste assez de place pour les copies du fichier plus la
     * marge ; renvoie le message à afficher, ou null si la place suffit.
     */
    fun espaceManquant(taille: Long, libre: Long, copies: Int = 2): String? {
        // With 2 copies of a 10 Mo file, 36 Mo must be free: both copies plus the 16 Mo margin.
        val requis = copies * taille + MARGE_DISQUE
        if (libre >= requis) return null
        return "Espace libre insuffisant sur le téléphone : il faut environ " +
            "${megaoctets(requis)} Mo libres pour modifier ce fichier sans risque " +
            "(copie de secours et fichier préparé), il en reste " +
            "${megaoctets(libre.coerceAtLeast(0))} Mo. Libérez de la place puis " +
            "réessayez ; rien n'a été modifié."
    }

    /**
     * Rounds up to whole megabytes and never shows less than 1, so 1 byte shows 1 Mo and 1_048_577
     * bytes show 2 Mo.
     */
    private fun megaoctets(octets: Long): Long = ((octets + 1_048_576 - 1) shr 20).coerceAtLeast(1)

    /** Part du tas qu'on peut garder en mémoire : un huitième, plafonné à EN_MEMOIRE_MAX. */
    fun enMemoireMax(memoireMax: Long): Long =
        minOf(EN_MEMOIRE_MAX, memoireMax / 8)

    /** Raison de la lecture seule pour un fichier d'un dossier suivi non autorisé en écriture. */
    const val RAISON_SUIVI =
        "Fichier d'un dossier suivi : l'appli n'y a qu'un accès en lecture. " +
            "Lecture seule. Dans « Aider à trouver mes fichiers », choisissez " +
            "« Autoriser la modification de ce dossier » ; sinon corrigez-le " +
            "sur le poste, ou mettez-le dans la bibliothèque musicale d'Android."

    /** Raison de la lecture seule quand le système n'accorde pas l'écriture. */
    const val RAISON_ANDROID =
        "Android 9 ou plus ancien : l'appli n'a pas la permission d'écrire dans le stockage. Lecture seule."

    /**
     * Verdict d'écriture pour une extension : le format doit être sûr, et le
     * fichier ne doit être ni dans un dossier suivi non autorisé en écriture,
     * ni sur un système sans permission d'écriture.
     */
    fun verdict(
        extension: String,
        suivi: Boolean,
        ecritureSysteme: Boolean,
        dossierEcrivable: Boolean = false,
    ): Surete {
        val vraie = EcritureTags.surete(extension)
        // An unsafe format keeps its own reason, ahead of any folder or system check.
        if (!vraie.sure) return vraie
        // Un dossier suivi autorisé en écriture garde le verdict du format.
        if (suivi && dossierEcrivable) return vraie
        // A tracked folder's reason wins, even when the system also denies writing.
        return if (suivi) {
            Surete(Surete.Niveau.LECTURE_SEULE, vraie.format, RAISON_SUIVI)
        } else if (!ecritureSysteme) {
            Surete(Surete.Niveau.LECTURE_SEULE, vraie.format, RAISON_ANDROID)
        } else {
            vraie
        }
    }

    /**
     * Message d'une écriture qui a échoué : la cause lisible, puis la suite
     * (par défaut, que rien n'a été modifié).
     */
    fun messageErreur(t: Throwable, suite: String = "rien n'a été modifié."): String {
        // A null message becomes empty, so ErreurTags falls back to its default text.
        val msg = t.message.orEmpty()
        // ErreurTags porte déjà le message à afficher.
        if (t is ErreurTags) return msg.ifEmpty { "écriture impossible ; $suite" }
        // FileNotFoundException is an IOException, so its branch must stay above the IOException
        // one or it would get the generic read/write message.
        val premiere = when {
            t is OutOfMemoryError -> "Le fichier est trop gros pour être modifié sur ce téléphone (mémoire insuffisante)"
            t is SecurityException -> "Android a refusé l'accès au fichier"
            t is FileNotFoundException -> "Fichier introuvable : il a peut-être été déplacé ou supprimé"
            t is IOException -> when {
                // Disk-full is recognised only from the message text, since it has no subtype of
                // its own here.
                msg.contains("ENOSPC") || msg.contains("No space left", ignoreCase = true) ->
                    "Espace libre insuffisant sur le téléphone : libérez de la place puis réessayez"
                else -> "Lecture ou écriture du fichier impossible"
            }
            else -> "Erreur inattendue"
        }
        return "$premiere ; $suite"
    }

    /** SHA-256 en hexadécimal : l'empreinte qu'on peut relire et comparer. */
    fun empreinte(o: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(o).joinToString("") { "%02x".format(it) }
}
