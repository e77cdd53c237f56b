package fr.talraria.acemymusic.ui

import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.coeur.FiltreFichiersAIdentifier
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe

/** Vue “fichiers” des propositions fortes : liste sans filtre des fichiers à identifier,
 *  construite par le dépôt à partir des fiches et des entrées courantes. */
internal fun cartePropositionsFortesFichiers(
    depot: DepotCorrections,
    fiches: State<Map<Long, FichierIndexe>>,
    entrees: State<Map<Long, EntreeFichierAIdentifier>>,
): List<FichierAIdentifier> =
    depot.liste(fiches.value, entrees.value, FiltreFichiersAIdentifier.TOUT)
