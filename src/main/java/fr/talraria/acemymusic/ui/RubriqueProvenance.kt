/*
 * Shows a card that describes where an indexed file came from. A Provenance is derived once from
 * the file, and each part of it becomes a labelled row through Info. Rows for which there is
 * nothing to show are either left out or filled with a fallback sentence. Two kinds of button sit
 * among the rows: one opens the file's folder, and there is one per link found in the tags.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.ApplicationOrigine
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.donnees.Provenance

/**
 * Rubrique du panneau d'infos : ce que l'on sait de l'origine du fichier
 * (dossier, application, nom, dates, transfert, mention et liens des tags).
 */
@Composable
fun RubriqueProvenance(f: FichierIndexe) {
    // Every row below reads from p, except the folder button, which uses f.dossier directly.
    val p: Provenance = provenanceDe(f)
    // Read here in the composable body because the click lambdas below cannot read composition
    // locals.
    val uriHandler = LocalUriHandler.current

    OutlinedCard(
        Modifier.fillMaxWidth().padding(bottom = 4.dp).testTag("provenance"),
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("D'où vient ce fichier ?", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)

            // Example: dossier "Music" with dossierOrigine "Download" shows "Music (avant :
            // Download)"; with no earlier folder, only "Music" appears.
            Info("Dossier", p.dossier + (p.dossierOrigine?.let { " (avant : $it)" } ?: ""), true)
            // Bouton d'ouverture du dossier, seulement s'il est connu.
            if (DossiersBiblio.propre(f.dossier).isNotEmpty()) {
                TextButton(
                    onClick = { ouvrirDossier(f.dossier) },
                    Modifier.testTag("provenance-dossier"),
                ) { Text("Voir le dossier ↗") }
            }
            Info(
                "Application",
                if (p.appli != null)
                    p.appli + when {
                        // The branch order matters: a transfer removes every source suffix, even
                        // when application.par is set. After that, PAQUET is tested before NOM,
                        // and anything else, including a null application, gets the folder
                        // wording.
                        p.transfert != null -> ""
                        p.application?.par == ApplicationOrigine.Par.PAQUET -> " (d'après Android)"
                        p.application?.par == ApplicationOrigine.Par.NOM -> " (d'après le nom du fichier, probable)"
                        else -> " (d'après le dossier, probable)"
                    }
                else "inconnue (aucun indice dans le dossier ni le nom)",
                true,
            )
            // The earlier name, when known, goes on a second line.
            Info("Nom du fichier", p.nom + (p.nomOrigine?.let { "\navant : $it" } ?: ""), true)
            Info("Ajouté au téléphone", p.ajoute?.let(::dateHeure))
            Info("Modifié", p.modifie?.let(::dateHeure))
            // The whole transfer row is left out when transfert is null.
            p.transfert?.let { t ->
                val quand = dateHeure(t.le)
                // A null or blank pc adds nothing; pc "Bureau" adds " (PC « Bureau »)".
                val poste = t.pc.takeUnless { it.isNullOrBlank() }?.let { " (PC « $it »)" }.orEmpty()
                // takeUnless gives null when the PC name equals the current name, so orEmpty drops
                // the line and the name is not repeated.
                val nomPc = t.nomPc.takeUnless { it == p.nom }?.let { "\nnom sur le PC : $it" }.orEmpty()
                Info("Transfert", "reçu du programme de poste le $quand$poste$nomPc", true)
            }
            p.mention?.let { Info("Mention dans les tags", it, true) }

            if (p.liens.isEmpty()) {
                Info("Page d'origine", "aucun lien dans les tags", true)
            } else {
                // Les liens s'ouvrent au clic ; un échec d'ouverture est ignoré.
                Text(
                    "Page d'origine", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Each link gets its own button, and all of them share the "provenance-lien" tag.
                p.liens.forEach { lien ->
                    TextButton(onClick = { runCatching { uriHandler.openUri(lien) } }, Modifier.testTag("provenance-lien")) {
                        Text("$lien ↗", maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
