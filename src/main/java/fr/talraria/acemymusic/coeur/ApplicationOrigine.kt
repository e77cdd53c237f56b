package fr.talraria.acemymusic.coeur

/**
 * L'application qui a créé le fichier : [nom] la désigne, [par] dit comment on
 * l'a déterminée.
 */
data class ApplicationOrigine(
    val nom: String,
    val par: Par,
) {
    /**
     * Each entry pairs a short code with a phrase for how nom was found.
     */
    enum class Par(val code: String, val libelle: String) {
        PAQUET("paquet", "l'application qui a créé le fichier (Android)"),

        DOSSIER("dossier", "le dossier"),

        NOM("nom", "le nom du fichier"),
    }
}
