package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Morceau

/**
 * Morceaux d'une liste auto, hors exclusions. Mémorise le nom de la liste dans
 * [FileMaRadio.nomsListes].
 */
fun morceauxListe(app: RadiosApp, code: String, radio: FileMaRadio): List<Morceau> {
    val liste = app.bibliotheque.listes().firstOrNull { it.code == code }
    if (liste != null) {
        radio.nomsListes[code] = liste.nom
    }
    // An unknown code leaves no stored name and an empty id set, so the result is empty.
    val ids = liste?.ids?.toSet().orEmpty()
    val exclus = ExclusionsMaRadio.ids(app)
    return app.musique.morceaux.value.filter { it.id in ids && it.id !in exclus }
}
