/*
 * Shows a bottom sheet that tells which MusicBrainz recording a track's fingerprint matches,
 * according to AcoustID. FeuilleAppartenance asks dependances.appartenance.identifier for an
 * EtatAppartenance. While that state is null it shows a spinner; after that it shows either a
 * message saying identification is impossible, or the best verdict, the current tags and the
 * answer date, with one card per candidate recording. Each CarteEnregistrement lists some releases
 * through LigneParution, which loads release details on tap and opens a Discogs link. The refresh
 * button increments a counter that restarts the loading effect as a forced query.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.AppartenanceEmpreinte
import fr.talraria.acemymusic.coeur.ParutionAcoustid
import fr.talraria.acemymusic.donnees.EtatAppartenance
import fr.talraria.acemymusic.getRadios
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * La feuille « À qui appartient cette empreinte ? » d'un morceau.
 */
@Composable
fun FeuilleAppartenance(id: Long, fermer: () -> Unit) {
    val contexte = LocalContext.current
    val dependances = contexte.getRadios()
    val portee = rememberCoroutineScope()
    // Keyed by id, so opening another track starts again from null. Null means loading, and while
    // it is null the refresh button is disabled.
    val etat = remember(id) { mutableStateOf<EtatAppartenance?>(null) }
    // Counts refresh presses for the current id; it starts at 0 again whenever id changes.
    var forcer by remember(id) { mutableStateOf(0) }

    // L'état repasse à null (chargement) avant chaque interrogation ;
    // forcer > 0 après un « Actualiser ».
    LaunchedEffect(id, forcer) {
        etat.value = null
        // The flag is false on the first load of a track (forcer 0) and true after any press
        // (forcer 1, 2…). Changing a key of LaunchedEffect cancels the running query and starts a
        // new one.
        etat.value = dependances.appartenance.identifier(id, forcer > 0)
    }
    // Read once per id and not read again on refresh; a null record just hides the track name
    // line.
    val indexe = remember(id) { dependances.locaux.fiche(id) }

    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("feuille-appartenance"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("À qui appartient cette empreinte ?", style = MaterialTheme.typography.titleMedium)
            indexe?.let {
                Text(
                    it.nom,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Exhaustive over the three states: null while loading, Impossible with its message,
            // Connu with the AcoustID result.
            when (val e = etat.value) {
                null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(8.dp).size(20.dp))
                    Text("Empreinte et AcoustID…", style = MaterialTheme.typography.bodySmall)
                }

                is EtatAppartenance.Impossible -> Text(
                    e.message,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("appartenance-impossible"),
                )

                is EtatAppartenance.Connu -> {
                    val resultat = e.resultat
                    // A null best match means no recording is attached to the fingerprint; the
                    // judgement cards below are drawn in every case.
                    val retenu = resultat.meilleur
                    if (retenu == null) {
                        Text(
                            "AcoustID ne connaît pas cette empreinte : aucun enregistrement " +
                                "MusicBrainz ne lui est rattaché.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                retenu.libelle,
                                color = retenu.verdict.couleurVerdict(),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.testTag("appartenance-verdict"),
                            )
                            // When tags is null, both the tags line and the correction button are
                            // hidden.
                            resultat.tags?.let { tags ->
                                Text(
                                    "Tags actuels : ${tags.libelle}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.testTag("appartenance-tags"),
                                )
                                // Correction is offered only when the tags are not CONFORMES. The
                                // sheet is closed before navigating to the correction screen for
                                // this id.
                                if (tags != AppartenanceEmpreinte.EtatTags.CONFORMES) {
                                    OutlinedButton(
                                        onClick = { fermer(); Navigation.corriger(id) },
                                        modifier = Modifier.testTag("appartenance-corriger"),
                                    ) { Text("Corriger ce morceau…") }
                                }
                            }
                        }
                    }
                    // At most ten candidate recordings are shown, in the order the result lists
                    // them.
                    resultat.jugements.take(10).forEach { CarteEnregistrement(it) }
                    // e.le is passed to Date(long), so it is read as milliseconds since the epoch
                    // and formatted in the French medium date style.
                    val date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.FRANCE)
                        .format(Date(e.le))
                    // The suffix is added only when the answer came from depuisCache rather than
                    // from a new query.
                    Text(
                        "Réponse d'AcoustID du $date" +
                            if (e.depuisCache) ", gardée sur le téléphone" else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Incrementing forcer changes a key of the LaunchedEffect, which clears the state
                // and reloads with forcing. Because the button is disabled while loading, presses
                // cannot pile up during a query.
                OutlinedButton(
                    onClick = { portee.launch { forcer++ } },
                    enabled = etat.value != null,
                    modifier = Modifier.testTag("appartenance-actualiser"),
                ) { Text("Actualiser") }
                TextButton(onClick = fermer) { Text("Fermer") }
            }
        }
    }
}

@Composable
private fun AppartenanceEmpreinte.Verdict.couleurVerdict(): Color = when (this) {
    AppartenanceEmpreinte.Verdict.JUSTE -> MaterialTheme.colorScheme.primary
    AppartenanceEmpreinte.Verdict.DOUTEUX -> MaterialTheme.colorScheme.tertiary
    AppartenanceEmpreinte.Verdict.FAUX -> MaterialTheme.colorScheme.error
}

/** Un enregistrement possible, son score AcoustID et ses parutions. */
@Composable
private fun CarteEnregistrement(jugement: AppartenanceEmpreinte.Jugement) {
    val proposition = jugement.proposition
    Card(
        modifier = Modifier.fillMaxWidth().testTag("appartenance-enregistrement"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    jugement.libelle,
                    color = jugement.verdict.couleurVerdict(),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Shows the AcoustID score and the judgement's share as percentages; " · relégué"
                // is appended only for a relegated proposition.
                Text(
                    "piste AcoustID ${proposition.score100} % · part ${jugement.partPct} %" +
                        if (proposition.relegue) " · relégué" else "",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(proposition.titre, style = MaterialTheme.typography.titleSmall)
            // Blank parts are removed before joining, so a blank artist leaves only the formatted
            // duration, with no leading separator.
            Text(
                listOf(proposition.artiste, AppartenanceEmpreinte.duree(proposition.duree))
                    .filter(String::isNotBlank).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // The heading about the original release coming first appears only when
            // proposition.origine is set.
            if (proposition.origine != null) {
                Text(
                    "Parutions (celle d'origine en premier)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each release row keeps its own loading state and Discogs button.
            proposition.parutions.take(6).forEach {
                LigneParution(it, proposition.artiste, proposition.titre)
            }
            // The count comes from parutionsTotal, not from the list size. For example, a total of
            // 9 shows six rows followed by "et 3 autres parutions".
            if (proposition.parutionsTotal > 6) {
                Text(
                    "et ${proposition.parutionsTotal - 6} autres parutions",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Une ligne de parution avec son lien Discogs : celui des informations chargées
 * pour la parution, sinon une recherche Discogs par artiste et titre. L'année et
 * le pays manquants sont repris des informations chargées.
 */
@Composable
private fun LigneParution(
    brut: ParutionAcoustid,
    artiste: String,
    titre: String,
) {
    val contexte = LocalContext.current
    val dependances = contexte.getRadios()
    val portee = rememberCoroutineScope()
    // Loaded details are kept per row, keyed by release mbid. They survive recomposition but are
    // lost when the row leaves the composition, for example when the sheet closes.
    val charges = remember { mutableStateMapOf<String, AppartenanceEmpreinte.InfosParution>() }
    val enCours = remember { mutableStateOf(false) }
    val infos = charges[brut.mbid]
    // Year and country from AcoustID win; loaded details fill only the values that are missing.
    // For example, annee null with a loaded annee gives the loaded year.
    val parution = brut.copy(
        annee = brut.annee ?: infos?.annee,
        pays = brut.pays ?: infos?.pays,
    )
    Row(
        Modifier.fillMaxWidth().testTag("appartenance-parution"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            AppartenanceEmpreinte.ligne(parution),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        // While a load runs, the button is disabled and shows an ellipsis, so each row has at most
        // one request at a time.
        TextButton(
            onClick = {
                enCours.value = true
                portee.launch {
                    // A null answer is not stored, so the next tap asks again, and the link falls
                    // back to a Discogs search by artist and title.
                    val trouvees = dependances.appartenance.parution(brut)
                    if (trouvees != null) charges[brut.mbid] = trouvees
                    val lien = trouvees?.discogs
                        ?: AppartenanceEmpreinte.rechercheDiscogs(artiste, titre)
                    // The busy flag is cleared before the link opens, so the button is active
                    // again when the user comes back.
                    enCours.value = false
                    ouvrirLien(contexte, lien)
                }
            },
            enabled = !enCours.value,
        ) { Text(if (enCours.value) "…" else "Discogs ↗") }
    }
}
