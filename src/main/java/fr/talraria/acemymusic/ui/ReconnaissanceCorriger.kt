/*
 * Lets the user correct a file's tags with an external recognition app, then paste back what that
 * app found. IdentifierAvec checks which recognition actions can be handled on the device and
 * shows one button for each, which hands off to ReconnaissanceCorriger.lancerExterne. The pasted
 * text comes either straight from the clipboard or from the text field. appliquer parses it with
 * lireCollage, stops this file's excerpt if it is playing, updates the shared EtatCorriger (choix,
 * collage, ecoute, onglet) and passes the new tags to chercher.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.IdentificationExterne
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.lecture.LecteurExtrait

/**
 * Written to ecoute whenever lireCollage cannot split the text into artist and title.
 */
private const val ILLISIBLE = "Texte illisible : collez « Artiste – Titre »."

/** Reconnaissance par une appli externe : on colle ensuite son résultat. */
@Composable
fun ReconnaitreAvecApplis(
    f: FichierIndexe,
    e: EtatCorriger,
    chercher: (ChampsTags) -> Unit,
) {
    val context = LocalContext.current
    // The cast throws if the application object is not a RadiosApp.
    val app = context.applicationContext as RadiosApp
    val manager = LocalClipboardManager.current

    IdentifierAvec(
        intro = "Le fichier va jouer dans acé webRadio, à partir de 0:20, et " +
                "l'application choisie l'écoutera par le micro : laissez le son sur " +
                "le haut-parleur. Copiez ensuite le résultat et revenez ici pour " +
                "le coller.",
        onLancer = { ctx, bouton ->
            ReconnaissanceCorriger.lancerExterne(ctx, f, bouton, app)
        },
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = e.collage,
                onValueChange = { e.collage = it },
                label = { Text("Résultat copié") },
                placeholder = { Text("Artiste – Titre") },
                singleLine = true,
                modifier = Modifier
                    .weight(1f)
                    .testTag("coller-resultat"),
            )
            // While the field is blank the button reads the clipboard directly; once something is
            // typed, OK applies the typed text instead.
            if (e.collage.isBlank()) {
                OutlinedButton(
                    onClick = {
                        val texte = manager.getText()?.text
                        if (!texte.isNullOrBlank()) {
                            appliquer(e, f, chercher, texte)
                        } else {
                            e.ecoute =
                                "Presse-papiers vide : copiez d'abord le " +
                                    "résultat dans Google ou Shazam."
                        }
                    },
                    modifier = Modifier.testTag("coller-presse-papiers"),
                ) {
                    Text("Coller")
                }
            } else {
                TextButton(
                    onClick = { appliquer(e, f, chercher, e.collage) },
                    modifier = Modifier.testTag("coller-valider"),
                ) {
                    Text("OK")
                }
            }
        }
        Text(
            "Rien n'est envoyé à Google ni à Shazam par acé myMusic : " +
                "c'est leur appli qui écoute.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** « Artiste – Titre » collé depuis une autre appli vers des [ChampsTags]. */
private fun appliquer(
    corriger: EtatCorriger,
    indexe: FichierIndexe,
    chercher: (ChampsTags) -> Unit,
    texte: String,
) {
    val choix = corriger.choix
    val morceau = lireCollage(texte)
    if (morceau == null) {
        corriger.ecoute = ILLISIBLE
        return
    }
    // Only an excerpt of this same file is stopped; playback of another file keeps running.
    if (LecteurExtrait.enCours.value == LecteurExtrait.idFichier(indexe.id)) {
        LecteurExtrait.arreter()
    }
    // With no current choix the function returns here, so collage is not cleared and the tab does
    // not change.
    val tags = choix?.reconnu(
        artiste = morceau.artiste.ifBlank { null },
        titre = morceau.titre,
        origine = morceau.source,
    ) ?: return
    corriger.choix = tags
    // Clearing the field brings back the Coller button for the next paste.
    corriger.collage = ""
    // Blank parts are dropped before joining, so the message reads "Collé (source) : Artist –
    // Title" with no dangling dash.
    corriger.ecoute = "Collé (${morceau.source}) : " +
        listOf(morceau.artiste, morceau.titre).filter { it.isNotBlank() }.joinToString(" – ")
    // The tab switches to the propositions panel before the search with the new tags starts.
    corriger.onglet = PanneauCorriger.PROPOSITIONS
    chercher(tags.resultat())
}

/**
 * Lit « Artiste – Titre » sur la première ligne non vide du texte collé ;
 * sans séparateur entouré d'espaces, rien n'est reconnu.
 */
private fun lireCollage(texte: String): Collage? {
    // Takes the first line that is not empty after trimming; text made only of whitespace yields
    // null.
    val ligne = texte.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        ?: return null
    // The separator must be a hyphen, en dash or em dash with one whitespace character on each
    // side, so "AC-DC" is not split. With limit 2, "AC-DC – Back in Black – Live" gives the artist
    // "AC-DC" and the title "Back in Black – Live".
    val parties = ligne.split(Regex("""\s[-–—]\s"""), limit = 2)
    // A line already trimmed, such as "Artist –", has no space after the dash and is rejected.
    if (parties.size != 2 || parties[0].isBlank() || parties[1].isBlank()) return null
    return Collage(artiste = parties[0].trim(), titre = parties[1].trim())
}

/** La consigne [intro], puis un bouton par appli de reconnaissance présente sur le téléphone. */
@Composable
private fun IdentifierAvec(intro: String, onLancer: (Context, IdentificationExterne.Bouton) -> Unit) {
    val context = LocalContext.current
    // Keyed on the context, the package-manager queries run once and not on every recomposition,
    // so an app installed later shows up only with a new context.
    val boutons = remember(context) {
        val pm = context.packageManager
        // True when at least one installed activity resolves an Intent with this action.
        fun gere(action: String) = Intent(action).resolveActivity(pm) != null
        IdentificationExterne.boutons(
            googleMusique = gere(IdentificationExterne.GOOGLE_MUSIQUE),
            googleVocal = gere(IdentificationExterne.GOOGLE_VOCAL),
            shazamEcoute = gere(IdentificationExterne.SHAZAM_ECOUTE),
            shazamInstalle = pm.getLaunchIntentForPackage(IdentificationExterne.PAQUET_SHAZAM) != null,
        )
    }
    // Sans appli de reconnaissance, ni consigne ni bouton.
    if (boutons.isEmpty()) return
    Text(intro, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        boutons.forEach { b ->
            OutlinedButton(
                onClick = { onLancer(context, b) },
                modifier = Modifier.testTag("identifier-${b.service.name.lowercase()}"),
            ) { Text(b.service.libelle) }
        }
    }
}
