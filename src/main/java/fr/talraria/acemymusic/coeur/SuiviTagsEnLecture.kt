package fr.talraria.acemymusic.coeur

/**
 * Suivi en direct de la recherche de tags du titre en cours : une ligne
 * recalculée à partir de l'état et de l'instant courant.
 * Libellés et décisions testables ici.
 */
sealed class SuiviTagsEnLecture(val code: String) {
    data class Attente(val a: Long) : SuiviTagsEnLecture("attente")
    data object EnCours : SuiviTagsEnLecture("en-cours")
    data class PasCherche(val raison: String) : SuiviTagsEnLecture("pas-cherche")
    data class Trouve(val changements: List<String>, val source: String) : SuiviTagsEnLecture("trouve")
    data object RienAChanger : SuiviTagsEnLecture("rien-a-changer")
    /** Recherche faite mais rien de sûr à appliquer. */
    data object RienDeSur : SuiviTagsEnLecture("rien-de-sur")
    /** Aucune source n'a répondu : nouvel essai à la prochaine écoute. */
    data object Injoignables : SuiviTagsEnLecture("injoignables")
    /** Titre libre de droits : infos demandées à sa source libre. */
    data object Libre : SuiviTagsEnLecture("libre")

    fun libelle(maintenant: Long): String {
        /**
         * Seconds round up and never go negative. For example, 1001 ms left shows 2 s, and a
         * passed deadline shows 0 s.
         */
        val cœur = when (this) {
            is Attente ->
                "recherche dans ${((a - maintenant + 999) / 1000).coerceAtLeast(0L)} s" +
                    " (passer au suivant avant n'envoie rien)"
            EnCours -> "recherche en cours…"
            is Trouve -> {
                val quoi = changements.joinToString(", ")
                // A blank source drops the parentheses entirely.
                val de = if (source.isNotBlank()) " ($source)" else ""
                "trouvé $quoi$de"
            }
            RienAChanger -> "cherchés, rien à changer"
            RienDeSur -> "cherchés, rien de sûr trouvé (pas de nouvelle recherche avant 5 jours)"
            Injoignables -> "sources injoignables, nouvel essai à la prochaine écoute"
            Libre -> "titre libre de droits : infos demandées à sa source libre"
            is PasCherche -> "pas cherchés : $raison"
        }
        /**
         * Every label starts with PREFIXE, whatever the state.
         */
        return PREFIXE + cœur
    }

    companion object {
        /** Raison pour laquelle les tags ne sont pas cherchés, ou null. */
        fun raison(e: TagsEnLecture.Etat): String? = when {
            // The first true flag wins, so a disabled search hides every other reason. Reordering
            // these branches changes the text shown.
            e.desactive -> "recherche coupée dans les Réglages"
            e.connus -> "déjà trouvés, pas encore écrits"
            e.identifie -> "fichier déjà identifié (MusicBrainz)"
            e.verifie -> "tags vérifiés à la main"
            e.regle -> "tags déjà corrigés dans l'appli"
            e.long -> "mix ou long enregistrement"
            e.dejaCherche -> "déjà cherchés pour ce fichier"
            else -> null
        }

        /** Préfixe de chaque libellé du suivi. */
        const val PREFIXE = "Tags et pochette : "

        /** Durée d'affichage d'un état final avant effacement de la ligne. */
        const val EFFACEMENT_MS = 10_000L

        /** Vrai si l'état est final : ni Attente ni EnCours. */
        fun `final`(s: SuiviTagsEnLecture): Boolean =
            s !is Attente && s != EnCours
    }
}
