package fr.talraria.acemymusic.ui.humeurs

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Ecartes
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.HumeursLivrees
import fr.talraria.acemymusic.lecture.EtatLecture
import fr.talraria.acemymusic.ui.Ecran
import fr.talraria.acemymusic.ui.Navigation
import fr.talraria.acemymusic.ui.Telecommande

/**
 * Actions d'écoute sur un titre, identifié par sa clé (artiste, titre), relatives
 * à l'humeur jouée.
 */
object ActionsHumeur {

    /** Humeur dans laquelle l'utilisateur écoute en ce moment, sinon nulle. */
    fun jouee(): Humeur? = EtatLecture.humeur.value?.humeur

    /** Vrai si le titre est exclu de l'humeur jouée. */
    fun exclu(app: RadiosApp, artiste: String, titre: String): Boolean {
        // With no mood playing nothing counts as excluded.
        val humeur = jouee() ?: return false
        // A mood with no exclusion entry is treated as an empty list.
        val ecartes = app.humeurs.exclusions.value.parHumeur[humeur.id].orEmpty()
        // Both sides go through Ecartes keys, so stored exclusions and the title compare like with
        // like.
        return Ecartes.cles(ecartes).contains(Ecartes.cle(artiste, titre))
    }

    /**
     * Réintègre le titre si exclu, sinon l'exclut de l'humeur jouée. No-op si aucune
     * humeur n'est jouée.
     */
    fun basculer(app: RadiosApp, artiste: String, titre: String) {
        val humeur = jouee() ?: return
        if (exclu(app, artiste, titre)) {
            // Re-admitting needs only the key; excluding below passes the whole mood plus artist
            // and title.
            app.humeurs.reintegrer(humeur.id, Ecartes.cle(artiste, titre))
        } else {
            app.humeurs.exclure(humeur, artiste, titre)
        }
    }

    /**
     * « Mix à partir de… » : lance un mini-mix des voisins du titre via
     * [HumeursLivrees.voisinsDe], puis ouvre l'écran lecture. No-op sans
     * télécommande.
     */
    fun mixAPartir(
        app: RadiosApp, telecommande: Telecommande?, fichier: Long, titre: String,
    ) {
        telecommande ?: return
        // The lecture screen opens only after the neighbour mix is requested.
        DemandeHumeurs.lancerVoisins(app, telecommande, HumeursLivrees.voisinsDe(fichier, titre))
        Navigation.ouvrir(Ecran.LECTURE)
    }
}
