package fr.talraria.acemymusic.coeur

/**
 * Le dernier mot sur une fiche : refus de l'utilisateur et règle de vérification.
 */
object DernierMot {

    /** Clé stable d'une fiche (titre, artiste et album normalisés), pour retenir qu'elle a été refusée. */
    fun cle(t: TagsConnus): String =
        listOf(t.titre, t.artiste, t.album).joinToString("|") { ListesThematiques.normaliser(it.orEmpty()) }

    /** La fiche du morceau a-t-elle été refusée ? */
    fun refuses(t: TagsConnus, refus: Set<String>): Boolean = refus.contains(cle(t))

    /** Vrai si le morceau a été corrigé ou vérifié. */
    fun regle(corrige: Boolean, verifie: Boolean): Boolean = corrige || verifie
}
