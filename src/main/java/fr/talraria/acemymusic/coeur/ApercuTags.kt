package fr.talraria.acemymusic.coeur

/**
 * L'aperçu d'une écriture, construit sans rien toucher : son rapport avant/après.
 * `changements` porte les champs, `pochette` si l'image change ou s'ajoute, et
 * `final` les tags tels qu'ils seront après l'écriture.
 */
data class ApercuTags(
    /** Les champs dont la valeur change. */
    val changements: List<ChangementTag>,
    /** L'image change ou s'ajoute. */
    val pochette: Boolean,
    /** Les tags tels qu'ils sont aujourd'hui. */
    val actuels: ChampsTags,
    /** Les tags tels qu'ils seront après l'écriture. */
    val final: ChampsTags,
    /** La garantie de sûreté : si elle manque, l'écriture est refusée. */
    val surete: Surete,
    /** Ce que le format du fichier refuse d'écrire : s'il en reste, l'écriture est refusée. */
    val refuses: List<String>,
    /** Le nom actuel du fichier, et le nouveau s'il change. */
    val nomActuel: String?,
    val nomNouveau: String?,
) {
    /** Écrivable si c'est sûr, que rien n'est refusé et que quelque chose change : un champ, l'image ou le nom. */
    val ecrivable: Boolean
        get() = surete.sure && refuses.isEmpty() &&
            (changements.isNotEmpty() || pochette || nomNouveau != null)
}
