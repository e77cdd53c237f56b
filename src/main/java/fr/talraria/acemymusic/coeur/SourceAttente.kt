package fr.talraria.acemymusic.coeur

/**
 * Origine de la radio d'attente à l'arrêt :
 *
 *  * [MA_MUSIQUE] : la bibliothèque personnelle.
 *  * [LIBRE] : la musique libre de droits — repli quand l'accès à la
 *    bibliothèque n'est pas accordé.
 */
enum class SourceAttente(val code: String, val libelle: String) {
    /**
     * These codes are matched against the saved value; renaming one makes old saves unknown, so
     * de() falls back on the permission instead.
     */
    MA_MUSIQUE("ma_musique", "Ma musique"),
    LIBRE("libre", "Musique libre de droits");

    companion object {
        /**
         * Choisit la source d'attente. La valeur enregistrée fait foi si elle est
         * connue ; sinon : « ma musique » si l'accès à la bibliothèque est accordé,
         * « musique libre » sinon. [permission] = accès aux fichiers accordé.
         */
        fun de(code: String, permission: Boolean): SourceAttente =
            entries.find { it.code == code }
                ?: if (permission) MA_MUSIQUE else LIBRE
    }
}
