package fr.talraria.acemymusic.compte

import fr.talraria.acemymusic.coeur.compte.EtatCleSite
import fr.talraria.acemymusic.coeur.compte.LiaisonSite

/** L'état de la liaison : relié ou pas, et le dernier verdict reçu. */
data class EtatLiaison(
    val appareil: LiaisonSite.Appareil? = null,
    val cleRecue: Boolean = false,
    val derniere: EtatCleSite? = null,
    val occupe: Boolean = false,
) {
    /**
     * Linked only when a device is stored; a received key or a verdict alone does not count as
     * linked.
     */
    val liee: Boolean get() = appareil != null
}
