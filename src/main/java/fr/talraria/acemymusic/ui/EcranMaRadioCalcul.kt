/*
 * Computes the radio's source selection from the current values of Compose state holders and hands
 * them to SourcesMaRadio.selection.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.SelectionSources
import fr.talraria.acemymusic.coeur.SourcesMaRadio
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.coeur.TitreDiffuse

/**
 * Each State is read once, at call time, so the result is a snapshot of those values. The list of
 * broadcast titles is always passed empty.
 */
private fun calculSelection(
    cfg: ConfigMaRadio,
    morceaux: State<List<Morceau>>,
    aimes: State<List<TitreAime>>,
    index: State<Map<String, Long>>,
): SelectionSources =
    SourcesMaRadio.selection(
        cfg, morceaux.value, aimes.value, emptyList<TitreDiffuse>(),
        // Without a stored index, one is built from the local tracks.
        index.value.ifEmpty { IndexLocal.construire(morceaux.value) },
    )
