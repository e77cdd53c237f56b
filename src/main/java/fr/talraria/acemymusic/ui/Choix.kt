package fr.talraria.acemymusic.ui

/**
 * Un choix proposé dans les interfaces : ce qui est affiché ([libelle] et éventuellement
 * une [explication] et un [tag], et qui peut être grisé avec [actif]` = false`) et
 * l'[action] à exécuter quand il est choisi.
 */
data class Choix(val libelle: String, val explication: String? = null,
                 val tag: String? = null, val actif: Boolean = true,
                 val action: () -> Unit)
