package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ObtenirParPc
import fr.talraria.acemymusic.coeur.ObtenirParPc.Etat
import fr.talraria.acemymusic.coeur.ObtenirParPc.Transport

/**
 * La page « Obtenir via le PC » : l'état de chaque album, le détail des échecs et le
 * transport utilisé.
 */
data class VueObtenirPc(
    val pcAppaire: Boolean = false,
    val ytdll: Boolean = false,
    val actif: Boolean = false,
    val etats: Map<String, Etat> = emptyMap(),
    /** Le détail d'un échec, par album. */
    val details: Map<String, String> = emptyMap(),
    val message: String? = null,
    val occupe: Boolean = false,
    val transport: Transport? = null,
) {
    val visible: Boolean
        get() = ObtenirParPc.visible(pcAppaire, ytdll, actif)

    /**
     * Unlike visible, ignores actif, so it depends only on pairing and ytdll.
     */
    val proposable: Boolean
        get() = ObtenirParPc.reglageProposable(pcAppaire, ytdll)

    /**
     * Scans every value on each call; returns zero when no album has that state or the map is
     * empty.
     */
    fun compte(e: Etat): Int = etats.values.count { it == e }
}
