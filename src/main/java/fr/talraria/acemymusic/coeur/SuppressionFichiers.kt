package fr.talraria.acemymusic.coeur

import java.util.Locale

/**
 * Logique pure de la suppression manuelle de fichiers : libellés de la
 * confirmation, messages d'après-coup et retrait de la file de lecture.
 *
 * Aucune dépendance Android.
 */
object SuppressionFichiers {

    /** Durée de séjour à la corbeille affichée à la confirmation. */
    const val JOURS_CORBEILLE: Int = 30

    /**
     * Une cible au moment du geste : ce qui sert à poser la question et à s'en
     * souvenir une fois le fichier parti.
     */
    data class Cible(
        val id: Long,
        val nom: String,
        val dossier: String,
        val taille: Long
    )

    /** La taille lisible d'un fichier : « X Go », « Y Mo », « Z Ko » ou « N o ». */
    fun taille(octets: Long): String = when {
        /**
         * Binary thresholds, so 1 610 612 736 bytes prints "1,5 Go", with a French decimal comma
         * from Locale.FRANCE.
         */
        octets >= 1_073_741_824L -> "%.1f Go".format(Locale.FRANCE, octets / 1_073_741_824.0)
        octets >= 1_048_576L -> "%.1f Mo".format(Locale.FRANCE, octets / 1_048_576.0)
        /**
         * Integer division truncates, so 1536 bytes shows as "1 Ko", not "1,5 Ko".
         */
        octets >= 1024L -> "${octets / 1024} Ko"
        else -> "$octets o"
    }

    /** Le titre de la confirmation. */
    fun titre(n: Int): String = if (n <= 1) "Supprimer le fichier ?" else "Supprimer $n fichiers ?"

    /**
     * Singular for 0 as well as 1.
     */
    fun boutonSelection(n: Int): String =
        if (n <= 1) "Supprimer 1 fichier" else "Supprimer $n fichiers"

    const val ENTREE = "Supprimer le fichier…"
    const val ENTREE_PROPOSE = "Supprimer le fichier proposé…"
    const val ANNULER = "Annuler"

    /**
     * Les lignes d'une confirmation : on nomme ce qui part, au plus `max`
     * cibles, puis une ligne qui résume le reste.
     */
    fun lignes(cibles: List<Cible>, max: Int = 5): List<String> {
        val premieres = cibles.take(max).map {
            // A blank folder still gets a readable origin, so the line never shows an empty field.
            val origine = it.dossier.ifBlank { "dossier inconnu" }
            "${it.nom} · $origine · ${taille(it.taille)}"
        }
        // Zero or negative when everything fits. For example, 7 targets with max 5 add "et 2
        // autres (…)", weighing only the two not named.
        val reste = cibles.size - max
        if (reste <= 0) return premieres
        val plus = if (reste > 1) "s" else ""
        val poids = cibles.drop(max).sumOf { it.taille }
        return premieres + "et $reste autre$plus (${taille(poids)})"
    }

    fun explication(n: Int, corbeille: Boolean): String {
        val sujet = if (n <= 1) "Le fichier" else "Les $n fichiers"
        // n of 0 or 1 reads as singular, with no batch sentence.
        val lot = if (n <= 1) "" else " Android demande un seul accord pour tout le lot."
        return if (corbeille) {
            "$sujet ira dans la corbeille d'Android, récupérable " +
                "$JOURS_CORBEILLE jours (« Annuler » juste après, ou l'appli Fichiers). " +
                "Il sort de la bibliothèque, de Mon mix et des listes ; un titre entendu " +
                "qui le visait redevient « À obtenir »." + lot
        } else {
            "Pas de corbeille sur cet appareil pour " +
                "${if (n <= 1) "ce fichier" else "ces fichiers"} : la suppression sera " +
                "définitive, après l'accord d'Android." + lot
        }
    }

    /** Le message d'après-coup. */
    fun message(n: Int, corbeille: Boolean): String = when {
        // Trash is tested before the count, so each pair of cases gets its own wording.
        corbeille && n <= 1 -> "Fichier mis à la corbeille"
        corbeille -> "$n fichiers mis à la corbeille"
        n <= 1 -> "Fichier supprimé"
        else -> "$n fichiers supprimés"
    }

    fun messageRetabli(n: Int): String =
        if (n <= 1) "Fichier remis à sa place" else "$n fichiers remis à leur place"

    /**
     * Le retrait de la file de lecture : les positions à retirer et si le
     * titre courant est lui-même supprimé.
     */
    data class RetraitFile(
        /** Les positions à retirer, après le courant, de la fin vers le début. */
        val aRetirer: List<Int>,
        /** Le titre courant fait partie des fichiers supprimés. */
        val courant: Boolean
    )

    /**
     * Only positions after the current one are listed, and the current track is reported on its
     * own. With courant −1 the whole list is scanned; past the end, nothing is listed and courant
     * is false.
     */
    fun retraitFile(
        fichiers: List<Long?>,
        courant: Int,
        supprimes: Set<Long>
    ): RetraitFile = RetraitFile(
        // De la fin vers le début : les positions restent valables pendant le retrait.
        ((fichiers.size - 1) downTo (courant + 1))
            .filter { fichiers[it] in supprimes },
        courant = courant in fichiers.indices && fichiers[courant] in supprimes
    )

    /**
     * Les clés des associations dont la valeur, non vide, est l'une des
     * adresses supprimées.
     */
    fun associationsVisant(
        associations: Map<String, String>,
        adresses: Set<String>
    ): Set<String> = associations.filterValues { it.isNotEmpty() && it in adresses }.keys
}
