/*
 * Builds the Compose card that says whether an indexed file counts as royalty-free, proposes a tag
 * cleanup, searches for a free source and lets the user override the detection. tagsLibres merges
 * the tags read from the file with the index values. CarteLibreDeDroits feeds them to
 * LibresDeDroits.detecter and SourcesTags.avecNettoyageCommun, then renders buttons. Some buttons
 * call libres.corriger; others only stage changes in e.choix and e.message, which are written to
 * disk only through Enregistrer. ResultatSourceLibre turns a found source into staged tag and
 * cover choices, and CleJamendo opens the key screen.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.LibresDeDroits
import fr.talraria.acemymusic.coeur.ResultatLibre
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.SourcesLibres
import fr.talraria.acemymusic.coeur.SourcesTags
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.launch

/**
 * Maps each reason code to a French label and passes unknown codes through unchanged, joined with
 * joinToString's default ", " separator. For example, ["chaine", "url"] gives "chaîne ou artiste
 * de musique libre, adresse d'un site de musique libre".
 */
fun raisonsLibre(d: LibresDeDroits.Detection): String =
    d.raisons.joinToString {
        when (it) {
            "manuel" -> "choisi à la main"
            "chaine" -> "chaîne ou artiste de musique libre"
            "mots" -> "mention de licence"
            "url" -> "adresse d'un site de musique libre"
            else -> it
        }
    }

/**
 * Les tags lus dans le fichier, ou à défaut ceux de l'index.
 */
fun tagsLibres(
    f: FichierIndexe,
    e: EtatCorriger,
): LibresDeDroits.Tags {
    // c is null until the file has been read. Each field falls back on its own when null: titre,
    // artiste and album fall back to the index, and artisteAlbum, genre and licence fall back to
    // "".
    val c = e.lecture?.champs
    return LibresDeDroits.Tags(
        titre = c?.titre ?: f.titre,
        artiste = c?.artiste ?: f.artiste,
        artisteAlbum = c?.artisteAlbum ?: "",
        album = c?.album ?: f.album,
        genre = c?.genre ?: "",
        licence = c?.licence ?: "",
    )
}

/**
 * Carte « libre de droits » d'un fichier : détection, nettoyage proposé,
 * recherche de la source libre et correction manuelle.
 */
@Composable
fun CarteLibreDeDroits(f: FichierIndexe, e: EtatCorriger) {
    val contexte = LocalContext.current
    val libres = getRadios(contexte).libresDeDroits
    // version is a key of the remembered detection and resultat below, so a change in it
    // recomputes both.
    val version by libres.version.collectAsStateWithLifecycle()
    val lecture = e.lecture
    // Note la licence lue dans les tags du fichier.
    LaunchedEffect(lecture) {
        // Reruns each time lecture changes, and only a non-null licence is passed to noterLicence.
        e.lecture?.champs?.licence?.let { libres.noterLicence(f.id, it) }
    }

    // manuel is this file's entry in the manuels map, null when no manual choice exists; it is
    // passed as the override to detecter and changements.
    val manuel = libres.manuels.collectAsStateWithLifecycle().value[f.id]
    // tags is rebuilt on each recomposition but is not a remember key; lecture and f, which are
    // keys, cover everything it reads.
    val tags = tagsLibres(f, e)
    val detection = remember(lecture, f, manuel, version) {
        LibresDeDroits.detecter(tags, f.nom, f.dossier, manuel)
    }

    // Map from field to proposed value. It is keyed on detection too, because detection.libre is
    // an input to the cleanup.
    val aNettoyer = remember(lecture, f, manuel, detection) {
        SourcesTags.avecNettoyageCommun(
            tags,
            LibresDeDroits.changements(tags, f.nom, manuel, f.dossier),
            f.nom,
            detection.libre,
        )
    }
    // With nothing to show, only a button is rendered. Marking the file "libre" sets manuel, so
    // the next composition takes the full card path.
    if (!detection.libre && aNettoyer.isEmpty() && manuel == null) {
        // Titre commercial sans rien à nettoyer : seul un bouton pour le marquer libre.
        TextButton(
            onClick = { libres.corriger(f.id, "libre") },
            modifier = Modifier.testTag("marquer-libre"),
        ) {
            Text("Marquer comme libre de droits")
        }
        return
    }

    val scope = rememberCoroutineScope()
    var cherche by remember { mutableStateOf(false) }
    // Reloaded from libres.resultat when the file or version changes; otherwise it holds whatever
    // the last search on this card returned.
    var resultat by remember(f.id, version) { mutableStateOf(libres.resultat(f.id)) }
    val uriHandler = LocalUriHandler.current

    // The card and its text colours follow the detection: tertiary colours for a free title,
    // surfaceVariant colours otherwise.
    val fond = if (detection.libre) MaterialTheme.colorScheme.tertiaryContainer
    else MaterialTheme.colorScheme.surfaceVariant
    val link = if (detection.libre) MaterialTheme.colorScheme.onTertiaryContainer
    else MaterialTheme.colorScheme.onSurfaceVariant
    // Overriding primary and outline makes the filled and outlined buttons inside the card use the
    // same text colour as the card.
    val schema = MaterialTheme.colorScheme.copy(
        primary = link,
        outline = link,
    )

    Card(
        modifier = Modifier.fillMaxWidth().testTag("carte-libre"),
        colors = CardDefaults.cardColors(containerColor = fond),
    ) {
        MaterialTheme(colorScheme = schema) {
            Column(
                Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    if (detection.libre)
                        "Libre de droits : ${detection.licence}"
                    else
                        "Titre commercial",
                    style = MaterialTheme.typography.titleSmall,
                )
                if (detection.libre) {
                    Text(
                        "Titre non commercial : MusicBrainz, AudD et AcoustID ne le connaissent pas, il n'y est pas cherché et sort des fichiers à identifier (${raisonsLibre(detection)}).",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (aNettoyer.isNotEmpty()) {
                    // Two entries give "A « x » ; B « y »", where A and B are the fields' libelle
                    // values.
                    val libelle =
                        aNettoyer.entries.joinToString(" ; ") { (champ, valeur) -> "${champ.libelle} « $valeur »" }
                    Text(
                        "Nettoyage proposé : $libelle",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (aNettoyer.isNotEmpty()) {
                        // On prépare le choix sans rien écrire : l'écriture passe par Enregistrer.
                        Button(
                            onClick = {
                                val base = e.choix ?: return@Button
                                e.choix =
                                    aNettoyer.entries.fold(base) { c, (champ, valeur) ->
                                        try {
                                            // Each proposed value is applied on top of the
                                            // previous choice. A value rejected with ErreurTags is
                                            // skipped, so the other fields are still taken.
                                            c.saisir(champ, valeur)
                                        } catch (_: ErreurTags) {
                                            c
                                        }
                                    }
                                e.message =
                                    "Nettoyage pris : vérifiez l'aperçu, puis Enregistrer (↶ Annuler ensuite)."
                            },
                            enabled = e.choix != null,
                            modifier = Modifier.testTag("nettoyer-libre"),
                        ) { Text("Nettoyer ce tag") }
                    }
                    if (detection.libre) {
                        // Recherche de source proposée seulement pour un titre libre.
                        OutlinedButton(
                            onClick = {
                                cherche = true
                                scope.launch {
                                    // force = true asks for a new search even if one was tried
                                    // before. The result may be null, and cherche keeps the button
                                    // disabled and relabelled until chercher returns.
                                    resultat = libres.chercher(f.id, force = true)
                                    cherche = false
                                }
                            },
                            enabled = !cherche,
                            modifier = Modifier.testTag("chercher-libre"),
                        ) { Text(if (cherche) "Recherche…" else "Chercher la source libre") }
                    }
                    // Stores the opposite of the current detection as the manual choice, which
                    // changes manuel and therefore the detection on the next composition.
                    OutlinedButton(
                        onClick = {
                            libres.corriger(f.id, if (detection.libre) "commercial" else "libre")
                        },
                        modifier = Modifier.testTag("changer-libre"),
                    ) {
                        Text(if (detection.libre) "C'est un titre commercial" else "C'est libre de droits")
                    }
                    if (manuel != null) {
                        // Passing null removes the manual choice, so detecter runs without an
                        // override.
                        TextButton(onClick = { libres.corriger(f.id, null) }) {
                            Text("Revenir à la détection automatique")
                        }
                    }
                }

                // The key prompt appears only for a free title and only while cleJamendo() returns
                // null.
                if (detection.libre && libres.cleJamendo() == null) {
                    CleJamendo()
                }

                resultat?.let { r ->
                    ResultatSourceLibre(r, e, uriHandler::openUri)
                }
                // Shown only after a finished search that found nothing: the title is free, no
                // result is held, libres.cherche(f.id) is true and no search is in flight.
                if (detection.libre && resultat == null && libres.cherche(f.id) && !cherche) {
                    Text(
                        "Aucune source libre trouvée (essai gardé 30 jours).",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun ResultatSourceLibre(
    r: ResultatLibre,
    e: EtatCorriger,
    ouvrir: (String) -> Unit,
) {
    // listOfNotNull drops a missing licence or year. For example, licence null and annee 2020 give
    // "artiste — titre · 2020 · nom".
    val libelle = listOfNotNull(
        "${r.artiste} — ${r.titre}",
        r.licence,
        r.annee?.toString(),
        r.source.nom,
    ).joinToString(" · ")
    Text(libelle, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("resultat-libre"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The source page link appears only when r.page is not null.
        r.page?.let { page ->
            TextButton(onClick = { ouvrir(page) }) {
                Text("Voir la page source")
            }
        }
        TextButton(
            onClick = {
                val base = e.choix ?: return@TextButton
                var suivant = base
                for ((champ, valeur) in listOf(
                    ChampTag.ARTISTE to r.artiste,
                    ChampTag.TITRE to r.titre,
                    ChampTag.LICENCE to (r.licence ?: ""),
                    ChampTag.ANNEE to (r.annee?.toString() ?: ""),
                )) {
                    // Blank values are skipped, so a missing licence or year, mapped to "", never
                    // clears an existing tag.
                    if (valeur.isBlank()) continue
                    // A value rejected with ErreurTags leaves suivant unchanged, and the loop
                    // continues with the next field.
                    suivant = try {
                        suivant.saisir(champ, valeur)
                    } catch (_: ErreurTags) {
                        suivant
                    }
                }
                // La première image de la source devient la pochette choisie ;
                // rien n'est écrit avant Enregistrer.
                SourcesLibres.images(r).firstOrNull()?.second?.let { url ->
                    suivant = suivant.choisirPochette(url)
                }
                e.choix = suivant
                e.message =
                    "Source prise : la pochette et les tags ne sont écrits qu'avec Enregistrer."
            },
            enabled = e.choix != null,
        ) {
            Text("Utiliser")
        }
    }
}

@Composable
private fun CleJamendo() {
    // Opens the key screen for ServiceCle.JAMENDO through Navigation.
    TextButton(
        onClick = { Navigation.ouvrir(Destination.cles(ServiceCle.JAMENDO)) },
        modifier = Modifier.testTag("cle-jamendo"),
    ) {
        Text("Ajouter la clé Jamendo (facultatif)")
    }
}
