package fr.talraria.acemymusic.ui

enum class Colonne(val libelle: String, val code: String) {
    /**
     * Unknown codes resolve to this entry in depuis, so it is the default.
     */
    A_OBTENIR("À obtenir", "a-obtenir"),
    EN_ATTENTE("En attente", "en-attente");

    companion object {
        /** Retrouve la colonne par son code ou son nom ; [A_OBTENIR] par défaut. */
        fun depuis(sous: String): Colonne =
            entries.firstOrNull { it.code == sous || it.name == sous } ?: A_OBTENIR
    }
}
