package fr.talraria.acemymusic.ui.humeurs

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.ui.Telecommande
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Bus de commandes liées aux humeurs : [feuille] (lancement d'une humeur) et
 * [fiche] (ouverture de la fiche d'une humeur, distincte du lancement).
 */
object DemandeHumeurs {
    /** Lancement d'une humeur (feuille), en attente de prise en charge. */
    val feuille = MutableStateFlow<Lancement?>(null)

    /** Id d'une humeur dont la fiche (détail) doit être ouverte. */
    val fiche = MutableStateFlow<String?>(null)

    /** Demande le lancement d'une humeur via la feuille ([cfg] nul = la première radio). */
    fun demander(cfg: ConfigMaRadio? = null, apres: (() -> Unit)? = null) {
        // Replaces any launch still pending; Lancement has identity equality, so identical
        // repeated requests still emit.
        feuille.value = Lancement(cfg, apres)
    }

    /** Ouvre la fiche détail de l'humeur [id]. */
    fun ouvrirFiche(id: String) {
        // StateFlow ignores an equal value, so re-requesting the same id while still set emits
        // nothing.
        fiche.value = id
    }

    /** Fixe l'humeur jouée puis démarre la lecture. */
    fun lancer(
        app: RadiosApp,
        telecommande: Telecommande,
        h: Humeur,
        cfg: ConfigMaRadio? = null,
    ) {
        app.humeurs.choisir(h.id)
        // Clears any temporary mood left by lancerVoisins so the chosen mood applies.
        app.humeurs.definirTemporaire(null)
        jouer(app, telecommande, cfg)
    }

    /**
     * Mini-mix des voisins : [h] devient l'humeur temporaire, puis lecture.
     */
    fun lancerVoisins(app: RadiosApp, telecommande: Telecommande, h: Humeur) {
        // The chosen mood is left untouched; only the temporary one changes.
        app.humeurs.definirTemporaire(h)
        jouer(app, telecommande, null)
    }

    private fun jouer(app: RadiosApp, telecommande: Telecommande, cfg: ConfigMaRadio?) {
        // first() throws when the radio list is empty.
        val radio = cfg ?: app.maRadios.liste.value.first()
        // Throws if no station is built for this id; the map supplies its display name.
        telecommande.ecouter(
            MaRadio.station(radio.stationId, mapOf(radio.stationId to radio.nom))!!,
            true,
        )
    }

    /**
     * Lancement en attente : la radio à lancer ([cfg], nul = la première) et une
     * action à exécuter juste après.
     */
    class Lancement(val cfg: ConfigMaRadio?, val apres: (() -> Unit)?)
}
