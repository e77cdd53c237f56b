package fr.talraria.acemymusic.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.coeur.ServiceEcoute

import java.util.HashSet

/**
 * The writer and the reader must share this file name and key.
 */
private const val PREFS = "ecouter-ailleurs"

/** On garde le dernier service choisi, puis on ouvre sa recherche
 *  de l'artiste et du titre. */

fun ouvrirServiceEcoute(c: Context, s: ServiceEcoute, artiste: String, titre: String) {
    // Saved first, so the next servicesEcoute call sees this choice.
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString("dernier", s.code).apply()
    ouvrirLien(c, s.urlRecherche(artiste, titre), s.paquet)
}

/** Les services d'écoute, ordonnés d'après les paquets installés
 *  et le dernier service choisi. */

fun servicesEcoute(c: Context): List<ServiceEcoute> {
    val dernier = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("dernier", null).let { ServiceEcoute.de(it) }
    val installes = ServiceEcoute.entries
        .filter { installe(c, it.paquet) }
    return ServiceEcoute.ordonner(installes.mapTo(HashSet()) { it.paquet }, dernier)
}

/** Ouvre directement le premier service de [servicesEcoute]. */

fun ecouterAilleursDirect(c: Context, artiste: String, titre: String) {
    // Requires a non-empty list from servicesEcoute; first() throws otherwise.
    ouvrirServiceEcoute(c, servicesEcoute(c).first(), artiste, titre)
}

/** Une ligne de boutons des services d'écoute du titre, hors
 *  [ecoute]. */

@Composable

fun ServicesEcouteLigne(
    artiste: String,
    titre: String,
    ecoute: ServiceEcoute? = null,
    apres: () -> Unit = {},
) {
    val c = LocalContext.current
    // Keyed on ecoute only, so the list is built once per ecoute. A new install or choice shows only after this
    // leaves composition and returns. The !== check is an identity test, which works because enum
    // entries are singletons.
    val services = remember(ecoute) { servicesEcoute(c).filter { it !== ecoute } }
    FlowRow(
        Modifier.padding(top = 8.dp).testTag("services-ecoute"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (service in services) {
            OutlinedButton(
                onClick = { ouvrirServiceEcoute(c, service, artiste, titre); apres() },
                Modifier.testTag("service-${service.code}"),
            ) {
                Text(
                    service.libelle + if (installe(c, service.paquet)) "" else " (site)",
                    maxLines = 1,
                )
            }
        }
    }
}
