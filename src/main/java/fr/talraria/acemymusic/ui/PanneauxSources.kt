/*
 * Composable panels for correcting one indexed music file: listening and recognition, search and
 * source propositions, and cover art. Every panel reads and writes the same EtatCorriger `e`, so a
 * change made in one panel shows in the others on the next recomposition; for example, tapping a
 * proposition card sets e.comparee, which the cover panel then offers. Searching is left to the
 * caller through the `chercher` callbacks. Cover writes go through corrections.preparer, then a
 * write-permission request from rememberDemandeEcriture, then corrections.appliquer or abandonner.
 * While a write runs, e.occupe is true and disables the write buttons.
 */
package fr.talraria.acemymusic.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.DecisionPochette
import fr.talraria.acemymusic.coeur.RangementMusique
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listening panel. It offers buttons to play the file, search YouTube and open the track, starts
 * recognition of an audio excerpt or through installed apps, and shows a recognised title whose
 * tags can be copied into the current choice.
 */
@Composable
fun PanneauEcouter(
    f: FichierIndexe,
    e: EtatCorriger,
    chercher: (ChampsTags) -> Unit,
) {
    val context = LocalContext.current
    val choix = e.choix
    // The artist comes from the chosen ARTISTE value only when it is a String. A null choice or a
    // non-String value gives an empty string.
    val artiste = (choix?.valeur(ChampTag.ARTISTE) as? String).orEmpty()
    // When the choice has no String title, the second element of analyserNom's result on the file
    // name is used instead. If that parse returns null, the title is empty.
    val titre = (choix?.valeur(ChampTag.TITRE) as? String)
        ?: RangementMusique.analyserNom(f.nom)?.second.orEmpty()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        OutlinedButton(onClick = { lireFichierLocal(context, f.id) }) {
            Text("Lire le fichier")
        }
        // The YouTube search and BoutonMorceau need a non-blank title only. The artist may be
        // empty and is passed as is.
        if (titre.isNotBlank()) {
            OutlinedButton(onClick = { rechercherDansNewPipe(context, artiste, titre) }) {
                Text("Rechercher sur YouTube")
            }
            BoutonMorceau(artiste, titre, null)
        }
    }
    // Reconnaissance par l'écoute d'un extrait du fichier, lancée sur demande.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val ecoute = e.ecoute
        // An ecoute equal to the single ellipsis character marks a listening run in progress. In
        // that state the button is disabled and a fixed progress text replaces the raw value.
        val enEcoute = ecoute == "…"
        OutlinedButton(
            onClick = { ReconnaissanceCorriger.lancer(context.radios, f, e) },
            enabled = !enEcoute,
            modifier = Modifier.testTag("reconnaitre-son"),
        ) {
            Text("Reconnaître ce qui joue")
        }
        // When ecoute is null, no status text is shown. Otherwise the text is either the progress
        // label or the stored message, and it may shrink but never pushes the button out of the
        // row.
        if (ecoute != null) {
            Text(
                if (enEcoute) "Écoute de l'extrait…" else ecoute,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .testTag("reconnaitre-etat"),
            )
        }
    }
    // Reconnaissance par les applications installées.
    ReconnaitreAvecApplis(f, e, chercher)
    // Titre reconnu par l'écoute : on l'affiche, et on peut en reprendre les tags.
    val reconnu = e.reconnu
    if (reconnu != null) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
        ) {
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${reconnu.artiste} — ${reconnu.titre}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "reconnu par : ${reconnu.par}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Applies the recognised artist, title, album, year and recogniser to the current
                // choice through reconnu. If e.choix is null it stays null. The button is enabled
                // only when the choice has writable fields, so a null choice disables it.
                TextButton(
                    onClick = {
                        e.choix = e.choix?.reconnu(
                            reconnu.artiste, reconnu.titre, reconnu.album, reconnu.annee, reconnu.par,
                        )
                    },
                    enabled = choix?.ecrivables?.isNotEmpty() ?: false,
                ) { Text("Écrire ces tags") }
            }
        }
    }
}

/**
 * Propositions panel. It shows the free-music card and the query fields, then, once a search
 * result exists, the fingerprint line, the alerts and a one-line status for each source. Below
 * come the proposition cards, and tapping one makes it the compared proposition.
 */
@Composable
fun PanneauPropositions(
    f: FichierIndexe,
    e: EtatCorriger,
    chercher: (Pair<String, String>?) -> Unit,
) {
    val context = LocalContext.current
    CarteLibreDeDroits(f, e)
    SaisieRecherche(f, e, chercher)
    val resultat = e.resultat
    if (resultat != null) {
        LigneAcoustid(f.id)
        // Les alertes ressortent en couleur d'erreur.
        for (alerte in resultat.alertes) {
            Text(
                alerte,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("alerte-empreinte"),
            )
        }
        // État de chaque source interrogée : désactivée, en panne, ou nombre de réponses.
        val etats = resultat.etats.joinToString(" · ") { etat ->
            val nom = etat.source.nom
            // Branch order matters. An unavailable source reads "désactivé", with its message in
            // brackets if one is present, even when that message is non-empty; only available
            // sources with a non-empty message read "en panne". Example: an available source A
            // with n = 3 and an empty message gives "A : 3", and the entries are joined with " ·
            // ".
            when {
                !etat.disponible -> "$nom : désactivé" +
                    if (etat.message.isNullOrBlank()) "" else " (${etat.message})"
                etat.message.isNotEmpty() -> "$nom : en panne"
                else -> "$nom : ${etat.n}"
            }
        }
        Text(
            etats,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("etats-sources"),
        )
    }
    // Without a search result, the cards come from corrections.nettoyage over the tags read. If
    // the tags are not read yet either, the list is empty.
    val corrections = context.radios.corrections
    // Sans résultat, propositions indicatrices tirées des tags lus.
    val propositions = resultat?.propositions
        ?: e.lecture?.let { corrections.nettoyage(f, it.champs) }
        ?: emptyList()
    if (e.recherche) IndicateurRecherche()
    // The message depends only on online sources. A result holding only offline propositions still
    // lists their cards but also says the sources proposed nothing.
    if (resultat != null && resultat.propositions.none { it.source.enLigne }) {
        Text("Aucune proposition des sources.")
    }
    // File duration in seconds, or null when dureeMs is zero or negative. Example: 215000 ms gives
    // 215.0, and 0 gives null.
    val dureeFichier = (f.dureeMs / 1000.0).takeIf { it > 0 }
    for (proposition in propositions) {
        // A card is highlighted only when both the source and the id match the compared
        // proposition. The same id coming from another source stays unhighlighted.
        val estComparee = e.comparee.let {
            it != null && it.source == proposition.source && it.id == proposition.id
        }
        Card(
            // Tap : la proposition devient celle qu'on compare.
            onClick = { e.comparee = proposition },
            colors = CardDefaults.cardColors(
                containerColor = if (estComparee) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("proposition-${proposition.source.id}")
                // Grisé : proposition d'un autre artiste.
                .alpha(if (proposition.autreArtiste) 0.7f else 1f),
        ) {
            // PanneauPropositionsContenu returns a function, which is invoked here with the Card's
            // ColumnScope as its argument.
            PanneauPropositionsContenu(proposition, e, dureeFichier)(this)
        }
    }
}

/** Saisie manuelle de la requête : artiste + titre modifiables, et relance de la recherche. */
@Composable
fun SaisieRecherche(
    f: FichierIndexe,
    e: EtatCorriger,
    chercher: (Pair<String, String>?) -> Unit,
) {
    val context = LocalContext.current
    val corrections = context.radios.corrections
    // The query derived from the file's tags is recomputed only when the file or e.lecture
    // changes. It stays null until the tags have been read.
    val tagsFichier = remember(f, e.lecture) {
        e.lecture?.let { corrections.requete(f, it.champs) }
    }
    // A non-null chercheArtiste or chercheTitre means the user has edited that field and overrides
    // the tag-derived value. Null means "not edited".
    val artiste = e.chercheArtiste ?: tagsFichier?.artiste.orEmpty()
    val titre = e.chercheTitre ?: tagsFichier?.titre.orEmpty()
    // Searching is allowed only when no search is running and the file's tags have been read. The
    // button and the keyboard action below also require a non-blank title.
    val pretAChercher = !e.recherche && e.lecture != null
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = artiste,
            onValueChange = { e.chercheArtiste = it.take(200) },
            label = { Text("Artiste") },
            singleLine = true,
            modifier = Modifier
                .weight(1f)
                .testTag("chercher-artiste"),
        )
        // The keyboard's search action applies the same conditions as the Chercher button, so both
        // routes start a search in exactly the same cases.
        OutlinedTextField(
            value = titre,
            onValueChange = { e.chercheTitre = it.take(200) },
            label = { Text("Titre") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                if (pretAChercher && titre.isNotBlank()) chercher(artiste to titre)
            }),
            modifier = Modifier
                .weight(1f)
                .testTag("chercher-titre"),
        )
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Button(
            onClick = { chercher(artiste to titre) },
            enabled = pretAChercher && titre.isNotBlank(),
            modifier = Modifier.testTag("chercher-saisie"),
        ) { Text("Chercher") }
        // Reprendre la requête du fichier après une saisie manuelle.
        if (e.resultat != null) {
            // Clears both overrides so the fields show the file's query again. chercher(null) then
            // asks the caller to search with the file's own query rather than a typed pair.
            OutlinedButton(
                onClick = {
                    e.chercheArtiste = null
                    e.chercheTitre = null
                    chercher(null)
                },
                enabled = pretAChercher,
            ) { Text("Requête du fichier") }
        }
        if (e.recherche) {
            IndicateurRecherche(modifier = Modifier.align(Alignment.CenterVertically))
        }
    }
}

/**
 * Cover panel. On the left it shows the covers retained by the current choice; on the right it
 * shows the decided or displayed cover and an action to embed it. It may also offer an undisplayed
 * high-resolution version, an inspection sheet and a button to cancel a write.
 */
@Composable
fun PanneauPochette(f: FichierIndexe, e: EtatCorriger) {
    val context = LocalContext.current
    val radios = context.radios
    val corrections = radios.corrections
    val scope = rememberCoroutineScope()
    val ecriture = rememberDemandeEcriture()
    // Every change of the covers store version recomputes decidee and relaunches the decision
    // effect, so both follow the store.
    val version by radios.pochettes.version.collectAsStateWithLifecycle()
    // La décision se calcule dans un effet, à l'ouverture de la fiche.
    var decision by remember { mutableStateOf<DecisionPochette?>(null) }
    var feuilleOuverte by remember { mutableStateOf(false) }
    // decidee pairs an image file, which is read as bytes and turned into a file Uri, with a value
    // used as the source label. It is null when no cover has been decided.
    val decidee = remember(version, f) { corrections.pochetteDecidee(f) }
    // Re-runs whenever the file or the version changes. Until the first result arrives, decision
    // is null and the panel shows "…".
    LaunchedEffect(f, version) { decision = corrections.decisionPochette(f) }
    val choix = e.choix
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Deux vignettes : « Avec les tags » (les URL retenues) et « Pochette décidée ».
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Avec les tags", style = MaterialTheme.typography.labelLarge)
            // Covers to try in order. An empty list means the choice keeps the file's current
            // cover.
            val candidates = choix?.pochettesAEssayer.orEmpty()
            if (candidates.isNotEmpty()) {
                // Un échec de chargement passe au candidat suivant ; « image introuvable »
                // seulement quand la liste est épuisée.
                var indice by remember(candidates) { mutableStateOf(0) }
                // indice restarts at 0 whenever the candidate list changes, and each load error
                // moves to the next candidate. Example: with three candidates where the first two
                // fail, the third is shown; if all three fail, indice reaches 3 and the not-found
                // text appears.
                if (indice < candidates.size) {
                    AsyncImage(
                        model = candidates[indice],
                        contentDescription = "Pochette retenue",
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .testTag("pochette-avec-tags"),
                        contentScale = ContentScale.Crop,
                        onError = { indice++ },
                    )
                } else {
                    Text(
                        "Image introuvable chez la source : elle sera réessayée à" +
                            " l'écriture ; sinon, les tags seront écrits sans elle.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("pochette-introuvable"),
                    )
                }
                // Passes null to choisirPochette on the current choice. A null choice stays null.
                TextButton(onClick = { e.choix = e.choix?.choisirPochette(null) }) {
                    Text("Ne pas toucher à la pochette")
                }
            } else {
                Text(
                    "Pochette du fichier gardée.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Un tap retient l'image de la proposition comparée.
                val proposeePochette = e.comparee?.pochetteUrl
                // Retains the compared proposition's image, along with its pochetteSecours
                // fallback. The button is enabled only when the choice has writable fields.
                if (proposeePochette != null) {
                    TextButton(
                        onClick = {
                            e.choix = e.choix?.choisirPochette(
                                proposeePochette,
                                e.comparee?.pochetteSecours,
                            )
                        },
                        enabled = choix?.ecrivables?.isNotEmpty() ?: false,
                    ) { Text("Prendre celle de ${e.comparee?.nom}") }
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Prépare l'écriture de la pochette dans le fichier, puis demande l'autorisation.
            fun integrer(octets: ByteArray, remplace: Boolean, source: String) {
                // Order of steps: prepare a cover-only write with an empty tag map and one change
                // label, then request permission for this file id. A refusal abandons the
                // preparation. Consent applies it in a new coroutine launched from scope. Each of
                // these outcomes sets e.occupe back to false.
                scope.launch {
                    val preparation = corrections.preparer(
                        f,
                        emptyMap(),
                        octets,
                        "pochette",
                        listOf(
                            if (remplace) "Pochette intégrée remplacée" else "Pochette intégrée ajoutée",
                        ),
                        source,
                    )
                    preparation.onFailure { e.message = it.message; e.occupe = false }
                    preparation.onSuccess { preparer ->
                        ecriture.demander(listOf(f.id)) { autorise ->
                            if (!autorise) {
                                // Refus : on abandonne la préparation.
                                corrections.abandonner(preparer)
                                e.message = "Refusé : rien n'a changé."
                                e.occupe = false
                                return@demander
                            }
                            scope.launch {
                                val confirmation = corrections.appliquer(preparer)
                                // A successful write stores a null message, which also clears any
                                // earlier message.
                                e.message = confirmation.exceptionOrNull()?.message
                                e.occupe = false
                            }
                        }
                    }
                }
            }

            Text("Pochette décidée", style = MaterialTheme.typography.labelLarge)
            // Sans pochette décidée, la carte affichée pour ce titre.
            val proposee = remember(version, f, decidee) {
                if (decidee != null) {
                    null
                } else {
                    val (artiste, titre) = f.biblio().identite
                    radios.pochettes.pourCarte(artiste, titre, null, null)
                }
            }
            if (decidee != null) {
                AsyncImage(
                    model = decidee.first,
                    contentDescription = "Pochette décidée pour ce titre",
                    modifier = Modifier
                        .size(120.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else if (proposee != null) {
                AsyncImage(
                    model = proposee,
                    contentDescription = "Pochette affichée pour ce titre",
                    modifier = Modifier
                        .size(120.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .testTag("pochette-affichee"),
                    contentScale = ContentScale.Crop,
                )
            }
            // Local copy of the delegated state, so the branches below can use it after the null
            // check.
            val decision2 = decision
            // Quand la carte affichée n'est pas sûre, sa raison passe devant celle de la décision.
            val verdict = remember(f) { corrections.verdict(f) }
            when {
                // Branch order: first a pending decision, then a possible embed of the decided
                // cover, then download of a safe displayed cover. Anything else only shows a
                // reason.
                decision2 == null -> Text("…")
                // The click returns early and does nothing when decidee is null, even if the
                // decision says an embed is possible.
                decision2.possible -> Button(
                    onClick = {
                        val image = decidee?.first ?: return@Button
                        e.occupe = true
                        scope.launch {
                            // The file bytes are read on the IO dispatcher. Embedding then
                            // continues through integrer, with the string form of decidee's second
                            // element as the source.
                            val octets = withContext(Dispatchers.IO) { image.readBytes() }
                            integrer(octets, decision2.remplace, decidee.second.toString())
                        }
                    },
                    enabled = !e.occupe,
                    modifier = Modifier.testTag("integrer-pochette"),
                ) {
                    Text(if (decision2.remplace) "Remplacer la pochette intégrée" else "Intégrer la pochette")
                }
                // Carte affichée et sûre : téléchargée puis intégrée.
                proposee != null && verdict.sure && verdict.pochette -> {
                    // This branch is reached only when the decision is not possible, a displayed
                    // cover exists, and the verdict is both sure and about the cover.
                    Text(
                        "Pochette affichée pour ce titre (Cover Art Archive, site…) :" +
                            " l'appareil la télécharge (1200 px au plus, en JPEG) puis" +
                            " l'écrit dans le fichier.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Button(
                        onClick = {
                            e.occupe = true
                            scope.launch {
                                TelechargementPochette(corrections, context, proposee, e, f, scope, ecriture).executer()
                            }
                        },
                        enabled = !e.occupe,
                        modifier = Modifier.testTag("telecharger-integrer"),
                    ) { Text("Télécharger et intégrer") }
                }
                else -> {
                    // When a displayed cover exists but is not sure, its verdict's reason is
                    // shown. Otherwise the decision's own reason is shown.
                    Text(
                        if (proposee != null && !(verdict.sure && verdict.pochette)) {
                            verdict.raison
                        } else {
                            decision2.raison
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.testTag("raison-pochette"),
                    )
                    // Inside this branch, a sure cover verdict implies that no cover is displayed,
                    // so inspection is the only action left.
                    if (verdict.sure && verdict.pochette) {
                        TextButton(
                            onClick = { feuilleOuverte = true },
                        ) { Text("Inspecter en haute résolution") }
                    }
                }
            }
        }
    }
    // Version haute résolution trouvée pour la même image : on propose de l'appliquer.
    val versionHd by radios.pochettesHd.version.collectAsStateWithLifecycle()
    // Reads the high-resolution state map directly; versionHd is the key that triggers a
    // recompute. An entry already written gives null, and the row is then hidden.
    val trouvee = remember(f, versionHd) {
        radios.pochettesHd.etats.value[f.id]?.hd?.takeIf { !it.ecrite }
    }
    if (trouvee != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pochette-hd"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The thumbnail appears only when a URL is available for this file. The row and its
            // Apply button show either way.
            val urlHd = radios.pochettesHd.pour(f.id)
            if (urlHd != null) {
                AsyncImage(
                    model = urlHd,
                    contentDescription = "Version haute résolution",
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            // l and h are the found image's dimensions, printed as width×height.
            Text(
                "Version haute résolution trouvée : ${trouvee.l}×${trouvee.h}, même image",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = {
                    e.occupe = true
                    scope.launch {
                        // Prépare, demande l'accord, puis écrit ; un échec ou un refus laisse son
                        // message, et e.occupe redevient faux dans tous les cas.
                        PanneauPochetteEcriture(radios, f, e, ecriture, corrections, scope)()
                    }
                },
                enabled = !e.occupe,
                modifier = Modifier.testTag("appliquer-pochette-hd"),
            ) { Text("Appliquer") }
        }
    }
    // Inspection stays available in every case. The sheet receives the decided cover as a file Uri
    // string, or null when nothing is decided.
    OutlinedButton(onClick = { feuilleOuverte = true }) { Text("Inspecter en haute résolution") }
    if (feuilleOuverte) {
        val (artiste, titre) = f.biblio().identite
        FeuillePochette(
            artiste = artiste,
            titre = titre,
            jaquette = decidee?.first?.let { Uri.fromFile(it).toString() },
            fichierSeul = true,
            fermer = { feuilleOuverte = false },
        )
    }
    // The last write or cancel message, shown under the cover panel.
    e.message?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
    // The cancel button reports its outcome through e.message, so that outcome appears in the text
    // above on the next recomposition.
    BoutonAnnulerEcriture(f) { e.message = it }
}
