package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ResultatLibre
import fr.talraria.acemymusic.coeur.SourceLibre
import fr.talraria.acemymusic.coeur.SourcesLibres
import fr.talraria.acemymusic.reseau.Http

/**
 * Chaque source libre de droits est cherchée à part, avec son rythme à elle, et YouTube
 * n'intervient que si rien de libre n'a été retenu.
 */
internal suspend fun DepotLibresDeDroits.chercherLibres(
    id: Long,
    a: String,
    t: String,
    trouves: MutableList<ResultatLibre>,
) {
    // Jamendo d'abord, seulement si une clé est disponible.
    cleJamendo()?.let { cle ->
        attendre(SourceLibre.JAMENDO)
        // Any network exception becomes null, so a failing Jamendo call only skips to the linked
        // pages.
        val reponse = runCatching { Http.getTiers(SourcesLibres.urlJamendo(cle, a, t), emptyMap()) }.getOrNull()
        if (reponse != null && reponse.ok) {
            // Only the first Jamendo match is kept.
            trouves += SourcesLibres.lireJamendo(reponse.corps, a, t).take(1)
        }
    }
    // Puis les pages liées à la piste, deux au plus.
    liens(id).take(2).forEach { lien ->
        attendre(SourceLibre.PAGE)
        // A failed fetch skips this link alone; the next one is still tried.
        val reponse = runCatching { Http.getTiers(lien, emptyMap()) }.getOrNull() ?: return@forEach
        if (reponse.ok) SourcesLibres.lirePage(lien, reponse.corps, a, t)?.let { trouves += it }
    }
    // YouTube en dernier recours : SEULEMENT si rien de libre n'a été retenu.
    if (SourcesLibres.retenir(trouves) == null) {
        // A failed YouTube search leaves trouves unchanged.
        app.youtube.chercher(a, t).getOrNull()
            ?.let { candidats -> SourcesLibres.depuisYouTube(candidats, a, t)?.let(trouves::add) }
    }
}
