package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.BlocCredits
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.IdentifiantsMusicBrainz

/**
 * Rubriques des crédits d'un morceau. La clé est la rubrique interne ; la valeur, le libellé
 * affiché à l'utilisateur.
 */
val RUBRIQUES_CREDITS: Map<String, String> = mapOf(
    "auteurs" to "Auteurs",
    "compositeurs" to "Compositeurs",
    "paroliers" to "Paroliers",
    "producteurs" to "Producteurs",
    "mixage" to "Mixage",
    "ingenieurs" to "Ingénieurs",
)

/**
 * Libellés français des types de parution qu'on sait nommer.
 */
private val TYPES_PARUTION_FR: Map<String, String> = mapOf(
    "Album" to "album",
    "Single" to "single",
    "EP" to "EP",
)

/**
 * Durée au format « m:ss », ou null si l'information manque.
 */
fun dureeTexte(secondes: Int?): String? {
    // A missing duration returns null rather than "0:00", so callers can hide the field.
    secondes ?: return null
    // For example, 125 seconds gives m = 2 and s = 5, shown as "2:05". Minutes are not wrapped
    // into hours, so 3725 gives "62:05".
    val m = secondes / 60
    val s = secondes % 60
    // %02d keeps seconds on two digits, so 65 gives "1:05", not "1:5".
    return "%d:%02d".format(m, s)
}

/**
 * Un libellé suivi de ses entrées. Celles qui ont une URL s'ouvrent dans le navigateur, les
 * autres s'affichent en texte simple. Rien n'est affiché si [liens] est vide.
 */
@Composable
private fun InfoLiens(
    libelle: String,
    liens: List<Pair<String, String?>>, // libellé du lien, URL (null = texte simple, non cliquable)
) {
    // An empty list hides the whole section, label included.
    if (liens.isEmpty()) return
    val lienHabitudes = LocalUriHandler.current
    // Deux sections par ligne quand le contenu est court, sinon une seule pleine largeur.
    val longueur = liens.sumOf { (texte, _) -> texte.length + 2 }
    // A width of 0.49 leaves room for a second section on the same line, despite the end padding.
    Column(
        modifier = Modifier
            .fillMaxWidth(if (longueur > 28) 1f else 0.49f)
            .padding(end = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = libelle,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for ((texte, url) in liens) {
                // Entries without a URL get no click handler and no link styling.
                if (url == null) {
                    Text(text = texte, style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(
                        text = texte,
                        style = MaterialTheme.typography.bodyMedium
                            .copy(textDecoration = TextDecoration.Underline),
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier
                            // Zone tactile confortable.
                            .heightIn(min = 32.dp)
                            .clickable(
                                role = Role.Button,
                                onClickLabel = "Ouvrir sa page sur le site",
                            ) { lienHabitudes.openUri(url) },
                    )
                }
            }
        }
    }
}

@Composable
fun BlocCreditsUi(e: EtatFicheTitre) {
    EtatDuBloc(e.credits, e::reessayerCredits) { credits ->
        Column { ContenuCredits(credits) }
    }
}

/**
 * Les crédits d'un morceau : sa parution (titre, type, année), sa durée, puis une section par
 * rubrique de crédits ; les personnes connues de MusicBrainz s'ouvrent sur leur page.
 */
@Composable
private fun ContenuCredits(b: BlocCredits) {
    b.parution?.let { p ->
        val detail = listOfNotNull(p.type?.let { TYPES_PARUTION_FR[it] }, p.date.take(4).ifBlank { null })
        Text(
            if (detail.isEmpty()) p.titre else "${p.titre} (${detail.joinToString(", ")})",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    dureeTexte(b.recording?.dureeS)?.let {
        Text("Durée : $it", style = MaterialTheme.typography.bodySmall)
    }
    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        RUBRIQUES_CREDITS.forEach { (rubrique, libelle) ->
            InfoLiens(
                libelle,
                b.credits.rubrique(rubrique).map { p ->
                    p.nom to p.mbid?.let { IdentifiantsMusicBrainz.lien(Identifiant.MB_ARTIST, it) }
                },
            )
        }
    }
}
