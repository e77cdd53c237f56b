/*
 * Builds a one-line summary of what the source selection leaves to play, from the phone's track
 * total, the radio settings and the selection.
 */
package fr.talraria.acemymusic.coeur

/** La phrase qui résume ce que la sélection des sources laisse à jouer. */
object LibelleSelection {
    fun phrase(total: Int, cfg: ConfigMaRadio, sel: SelectionSources): String {
        val base = "$total morceaux sur le téléphone · "
        return base + when {
            sel.retenus.isNotEmpty() -> "${sel.retenus.size} retenus par les sources" +
                if (cfg.completer && sel.reste.isNotEmpty()) ", complétés par le reste de la bibliothèque" else ""
            // Reached only when no track is retained; the diffuses flag only changes the wording.
            cfg.completer && sel.reste.isNotEmpty() ->
                if (cfg.diffuses) "aucun titre retenu par les sources : toute la bibliothèque est jouée"
                else "toute la bibliothèque tant qu'aucun titre n'est aimé"
            else -> "rien à jouer : aucun titre retenu par les sources"
        }
    }
}
