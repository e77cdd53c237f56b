/*
 * Adds a file's badges to a flow row: one built from its format and bitrate, and a "lecture seule"
 * badge when needed.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.Qualite
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe

@Composable
private fun FlowRowScope.BadgesFichier(fichier: FichierIndexe, depot: DepotCorrections) {
    Badge(Qualite.badge(fichier.format, fichier.debitKbps))
    // Added only when the repository's verdict for this file is not sure.
    if (!depot.verdict(fichier).sure) Badge("lecture seule")
}
