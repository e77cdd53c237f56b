package fr.talraria.acemymusic.ui

/** Groupe de titres affiché, avec son libellé et le texte montré quand il est vide. */
internal enum class GroupeTitres(val libelle: String, val vide: String) {
    /**
     * The second text replaces the list when no local file matches.
     */
    LOCAUX("Sur le téléphone", "Aucun fichier de ma bibliothèque ne correspond."),
}
