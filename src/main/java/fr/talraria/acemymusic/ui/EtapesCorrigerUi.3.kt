package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.EtapesCorriger
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.getRadios

/** Identifier la piste : meilleure proposition et recherche autrement. */
@Composable
private fun EtapeIdentifier(
    indexe: FichierIndexe,
    corriger: EtatCorriger,
    onSelection: (ChampsTags?, Pair<String, String>?) -> Unit,
) {
    val contexte = LocalContext.current
    val (meilleure, clairement) = meilleure(indexe, corriger)
    var montrerAutres by remember { mutableStateOf(false) }
    Text("Meilleure proposition",
        style = MaterialTheme.typography.labelLarge)
    if (corriger.recherche) IndicateurRecherche()
    if (meilleure != null) {
        CartePropositionGuide(indexe, corriger, meilleure)
    } else if (!corriger.recherche) {
        // An empty `clairement` means nothing came back at all. Otherwise only name-based
        // suggestions exist and need checking.
        Text(if (clairement.isEmpty()) "Aucune proposition : trouvez-le autrement."
             else "Aucune proposition s\u00fbre : seulement des suggestions sur le nom, \u00e0 v\u00e9rifier.",
            style = MaterialTheme.typography.bodySmall)
    }
    RaisonPriseImpossible(indexe)
    // The toggle also appears when only `resultat` is set, so the count it shows can be zero.
    if (clairement.isNotEmpty() || corriger.resultat != null)
        TextButton(onClick = { montrerAutres = !montrerAutres },
            modifier = Modifier.testTag("autres-propositions")) {
            Text(if (montrerAutres) "Masquer les autres propositions"
                 else "Autres propositions (${clairement.size}) \u203a")
        }
    if (montrerAutres) {
        PanneauPropositions(indexe, corriger) {
            // Proposals and typed searches select through the second argument; recognising apps
            // use the first. Each passes exactly one non-null value.
            onSelection(null, it)
        }
    }
    Text("Pas la bonne ? Trouver autrement :",
        style = MaterialTheme.typography.labelLarge)
    // Les moyens, deux par ligne.
    EtapesCorriger.Moyen.entries.chunked(2).forEach { ligne ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ligne.forEach { moyen ->
                val choisi = corriger.moyen == moyen
                Card(onClick = {
                        if (!choisi) {
                            EtapesCorriger.choisirMoyen(corriger, moyen)
                            if (moyen == EtapesCorriger.Moyen.RECONNAITRE
                                && !ReconnaissanceCorriger.encours(corriger)) {
                                ReconnaissanceCorriger.observer(contexte, indexe, corriger)
                            }
                            if (moyen == EtapesCorriger.Moyen.RECONNAITRE_APPLIS
                                && !ReconnuEntreprises.encours(corriger))
                                ReconnuEntreprises.rechercher(contexte, indexe, corriger)
                        }
                    },
                    modifier = Modifier.weight(1f)
                        .testTag("moyen-${moyen.name.lowercase()}"),
                    colors = CardDefaults.cardColors(
                        containerColor = if (choisi)
                            MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant)) {
                    Row(Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(moyen.icone, style = MaterialTheme.typography.titleLarge)
                        Column {
                            Text(moyen.libelle, style = MaterialTheme.typography.labelLarge)
                            Text(moyen.detail, style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
    // Le panneau du moyen choisi.
    when (corriger.moyen) {
        // With no means chosen, no panel is shown below the cards.
        null -> {}
        EtapesCorriger.Moyen.RECONNAITRE -> {
            val ecoute = corriger.ecoute
            // An ellipsis in `ecoute` marks a listening still in progress. It disables the button
            // and swaps the text for the indicator, so a second capture cannot start over the
            // first.
            val en_cours = ecoute == "\u2026"
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = {
                    ReconnaissanceCorriger.lancer(getRadios(contexte), indexe, corriger)
                }, enabled = !en_cours,
                    modifier = Modifier.testTag("reconnaitre-son")) {
                    Text("Reconna\u00eetre le son")
                }
                // Both branches share the `reconnaitre-etat` tag, so a test finds the state
                // whether it is in progress or finished.
                if (en_cours) IndicateurRecherche(
                    "\u00c9coute de l'extrait\u2026",
                    modifier = Modifier.testTag("reconnaitre-etat"))
                else if (ecoute != null) Text(ecoute, modifier = Modifier
                    .testTag("reconnaitre-etat"), style = MaterialTheme.typography.bodySmall)
            }
        }
        EtapesCorriger.Moyen.SAISIE_RECHERCHE -> {
            SaisieRecherche(indexe, corriger) {
                onSelection(null, it)
            }
        }
        EtapesCorriger.Moyen.RECONNAITRE_APPLIS -> {
            ReconnaitreAvecApplis(indexe, corriger) {
                onSelection(it, null)
            }
        }
        EtapesCorriger.Moyen.CARTE_LIBRE -> CarteLibreDeDroits(indexe, corriger)
    }
    // Le morceau reconnu, à reprendre dans les tags.
    corriger.reconnu?.let { rc ->
        Card(Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${rc.artiste} — ${rc.titre}",
                        style = MaterialTheme.typography.bodyMedium)
                    Text("reconnu par : ${rc.par}",
                        style = MaterialTheme.typography.labelSmall)
                }
                // The button is enabled only when `choix` exists and has writable fields. The
                // recognised values are merged into `choix`, and the flow moves on to
                // verification.
                TextButton(onClick = {
                    corriger.choix = corriger.choix?.reconnu(
                        rc.artiste, rc.titre, rc.album, rc.annee, rc.par)
                    corriger.etape = EtapesCorriger.Etape.VERIFIER
                }, enabled = corriger.choix?.ecrivables?.isNotEmpty() == true,
                    modifier = Modifier.testTag("prendre-reconnu")) {
                    Text("Prendre")
                }
            }
        }
    }
    // Au pied de la page, la ligne AcoustID du fichier.
    LigneAcoustid(indexe.id)
}
