/*
 * Builds a Compose settings panel that edits a mood (Humeur) through groups of filter chips:
 * energy, decade, added date, tempo, liked-only and play order. Each chip's selected state is read
 * from the mood's current criteres or ordre. Each click calls a GestionHumeurs builder that
 * returns an updated mood, which is passed to changer. The panel keeps no state of its own, so the
 * caller must store the new mood and recompose with it for the selections to change.
 */
package fr.talraria.acemymusic.ui.humeurs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.HumeurMix
import fr.talraria.acemymusic.coeur.humeur.GestionHumeurs
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.LibellesHumeur
import fr.talraria.acemymusic.coeur.humeur.OrdreHumeur

/**
 * Réglages d'une humeur sous forme de puces groupées (énergie, époque, ajouts,
 * tempo, aimés, ordre). Appelle [changer] avec l'humeur complète à chaque choix.
 */
@Composable
fun ReglagesHumeur(h: Humeur, changer: (Humeur) -> Unit) {
    val c = h.criteres
    GroupeReglages(titre = "Énergie") {
        // A null ambiance means no energy filter: this chip is selected then, and clicking it
        // passes null to clear the filter.
        ReglagePuce("Toutes", c.ambiance == null) { changer(GestionHumeurs.avecAmbiance(h, null)) }
        listOf(HumeurMix.CALME, HumeurMix.DETENTE, HumeurMix.ENTRAINANT, HumeurMix.ENERGIQUE).forEach { m ->
            ReglagePuce(LibellesHumeur.ambiance(m), c.ambiance == m) { changer(GestionHumeurs.avecAmbiance(h, m)) }
        }
    }
    GroupeReglages(titre = "Époque") {
        listOf(1970, 1980, 1990, 2000, 2010, 2020).forEach { d ->
            val label = if (d >= 2000) d.toString() else (d % 100).toString()
            ReglagePuce(label, d in c.decennies) {
                // The flag is true when the decade is absent, so a click adds an unselected decade
                // and removes a selected one.
                changer(GestionHumeurs.avecDecennie(h, d, d !in c.decennies))
            }
        }
    }
    GroupeReglages(titre = "Ajoutés") {
        // A null day count means no limit on when a track was added; a chip is selected only when
        // ajoutesDepuisJours equals its value exactly.
        val choix: List<Pair<Int?, String>> = listOf(null to "Tous", 30 to "30 jours", 90 to "90 jours", 365 to "1 an")
        choix.forEach { (v, lib) ->
            ReglagePuce(lib, c.ajoutesDepuisJours == v) { changer(GestionHumeurs.avecAjoutes(h, v)) }
        }
    }
    GroupeReglages(titre = "Tempo") {
        val choix: List<Triple<Double?, Double?, String>> = listOf(
            Triple(null, null, "Tous"),
            Triple(0.0, 100.0, "Lent"),
            Triple(100.0, 125.0, "Moyen"),
            Triple(125.0, 400.0, "Rapide"),
        )
        choix.forEach { (mn, mx, lib) ->
            // Les bornes 0 et 400 signifient « sans limite »
            val sel = c.bpmMin == mn.takeIf { it != null && it > 0.0 } && c.bpmMax == mx.takeIf { it != null && it < 400.0 }
            ReglagePuce(lib, sel) {
                changer(
                    GestionHumeurs.avecTempo(
                        h,
                        mn.takeIf { it != null && it > 0.0 },
                        mx.takeIf { it != null && it < 400.0 },
                    )
                )
            }
        }
    }
    GroupeReglages(titre = "Titres") {
        // The click sends the negation of the current flag, so this single chip toggles liked-only
        // on and off.
        ReglagePuce("Aimés seulement", c.aimesSeulement) { changer(GestionHumeurs.avecAimes(h, !c.aimesSeulement)) }
    }
    GroupeReglages(titre = "Ordre") {
        listOf(OrdreHumeur.ALEATOIRE_PONDERE, OrdreHumeur.DECOMPTE, OrdreHumeur.CHAINE_DJ).forEach { o ->
            ReglagePuce(o.libelle, h.ordre == o) { changer(GestionHumeurs.avecOrdre(h, o)) }
        }
    }
}

/**
 * Stacks a small title above a FlowRow that wraps its chips onto new lines with 8 dp between them.
 */
@Composable
private fun GroupeReglages(titre: String, contenu: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(titre, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { contenu() }
    }
}

@Composable
private fun ReglagePuce(libelle: String, selection: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selection, onClick = onClick, label = { Text(libelle) }, modifier = Modifier)
}
