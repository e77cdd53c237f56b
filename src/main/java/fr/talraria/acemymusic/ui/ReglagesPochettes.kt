/*
 * Builds three settings cards: cover searches, the cover cache, and how tracks are opened. Each
 * card gets the shared settings from getRadios(ctx) and collects their flows with
 * collectAsStateWithLifecycle, so the screen recomposes when a setting's flow emits a new value.
 * User actions write back through the matching changer… method. Only the cache card sends its
 * writes to Dispatchers.IO on a scope tied to the composition; the other cards call their changer
 * methods directly from the click handler.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.OuvrirAvec
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/** Pochettes — DuckDuckGo automatique, puis HD de Ma musique. */
@Composable
@Suppress("LongMethod")
fun CartePochettes() {
    val ctx = LocalContext.current
    // getRadios(ctx) is called again on every recomposition rather than being remembered, so each
    // pass reads whatever it returns at that moment.
    val reglages = getRadios(ctx).reglages
    val auto by reglages.ddgAuto.collectAsStateWithLifecycle()
    Carte("Pochettes") {
        Interrupteur("Chercher automatiquement les pochettes sur DuckDuckGo", auto) {
            reglages.changerDdgAuto(it)
        }
        Text(
            "Pour le titre affiché sans pochette choisie, l'application cherche elle-même une " +
                "image carrée sur DuckDuckGo (une recherche toutes les 10 s au plus, une seule fois " +
                "par titre, jamais pendant la pub). L'image reste sur ce téléphone. Ordre : ma " +
                "pochette, DuckDuckGo, base acé, radio, ID3, MusicBrainz, logo.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Both flows are collected at this level, not inside the switches, because hdEcrire also
        // decides which explanation text the card shows further down.
        val hdAuto by reglages.pochettesHdAuto.collectAsStateWithLifecycle()
        val hdEcrire by reglages.pochettesHdEcrire.collectAsStateWithLifecycle()
        Interrupteur("Chercher la même pochette en haute résolution", hdAuto) {
            reglages.changerPochettesHdAuto(it)
        }
        Text(
            "Pour les fichiers de Ma musique dont la pochette intégrée fait moins de 500 px ou " +
                "est très compressée : Cover Art Archive, iTunes, Deezer puis YouTube Music, une " +
                "fois par jour sur le Wi-Fi et en charge. Seule la même image est retenue " +
                "(empreinte perceptuelle comparée), jamais une autre édition ; elle remplace aussitôt " +
                "la petite à l'écran.",
            style = MaterialTheme.typography.bodySmall,
        )
        Interrupteur("Mettre à jour la pochette des fichiers", hdEcrire) {
            reglages.changerPochettesHdEcrire(it)
        }
        // The wording depends only on hdEcrire; hdAuto does not affect it, so the text can
        // describe file writing even while the HD search switch is off.
        Text(
            if (hdEcrire) {
                "Le Ménage propose d'écrire les versions trouvées dans les fichiers (un seul accord " +
                    "d'Android, copie de secours, ↶ Annuler le dernier lot)."
            } else {
                "Désactivé : les fichiers ne sont jamais modifiés ; la grande image n'est qu'affichée."
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Cache des pochettes : occupation, plafonnement, bouton vider. */
@Composable
fun CarteCachePochettes() {
    val ctx = LocalContext.current
    val app = getRadios(ctx)
    val occupe by app.jaquettes.occupe.collectAsStateWithLifecycle()
    val maxMo by app.reglages.cachePochettesMo.collectAsStateWithLifecycle()
    val portee = rememberCoroutineScope()
    Carte("Cache des pochettes") {
        // Converts bytes to binary megabytes (1024 × 1024). For example, 52 428 800 bytes gives
        // 50.0, which the French locale formats as "50,0".
        val mo = occupe / 1_048_576.0
        Text(
            "Occupé : ${"%.1f".format(Locale.FRANCE, mo)} Mo sur $maxMo Mo",
            modifier = Modifier.testTag("cache-pochettes-occupe"),
        )
        // This is a fixed list of caps in megabytes. A segment is selected only when the stored
        // maxMo equals one of these values exactly; any other stored value leaves all four
        // segments unselected.
        val tailles = listOf(50, 100, 200, 500)
        SingleChoiceSegmentedButtonRow {
            // itemShape takes the index and the count, so each segment's shape depends on its
            // position in the row.
            tailles.forEachIndexed { i, taille ->
                SegmentedButton(
                    selected = maxMo == taille,
                    onClick = {
                        portee.launch(Dispatchers.IO) {
                            app.reglages.changerCachePochettesMo(taille)
                        }
                    },
                    shape = SegmentedButtonDefaults.itemShape(i, tailles.size),
                ) { Text("$taille Mo") }
            }
        }
        // vider() runs off the main thread like the cap change. The "Occupé" figure changes only
        // when app.jaquettes.occupe emits a new value afterwards.
        OutlinedButton(
            onClick = { portee.launch(Dispatchers.IO) { app.jaquettes.vider() } },
        ) { Text("Vider le cache des pochettes maintenant") }
        Text(
            "Pochettes (DuckDuckGo, adresse choisie, Cover Art Archive, radio, base acé), " +
                "logos et jaquettes de Mon mix, réduites à 600 px. Une pochette décidée n'est plus " +
                "jamais redemandée ; les autres images sont revérifiées au plus une fois par jour " +
                "(ETag, Last-Modified), sinon gardées 30 jours (7 pour les logos) ; hors ligne, la " +
                "copie est affichée. Les plus anciennes partent quand le cache est plein. Vider ne " +
                "touche jamais les pochettes choisies ni les images intégrées aux fichiers.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Ouvrir les morceaux : ce que l'app fait quand vous ouvrez un morceau. */
@Suppress("LongMethod")
@Composable
fun CarteMorceaux() {
    val ctx = LocalContext.current
    val reglages = getRadios(ctx).reglages
    // The three link-opening settings and the data-saving flag are collected separately, so a
    // change to any one of them recomposes this card.
    val auto by reglages.ytAuto.collectAsStateWithLifecycle()
    val choix by reglages.ouvrirAvec.collectAsStateWithLifecycle()
    val direct by reglages.ouvrirDirect.collectAsStateWithLifecycle()
    // sobriete comes from a second getRadios(ctx) call and is separate from reglages.
    val sobriete = getRadios(ctx).sobriete
    val econome by sobriete.econome.collectAsStateWithLifecycle()
    Carte("Ouvrir les morceaux") {
        // The switch receives the current value and a callback that forwards the new value to
        // changerOuvrirDirect.
        Interrupteur(
            "Ouvrir le morceau directement, sans la feuille des versions",
            direct,
        ) { reglages.changerOuvrirDirect(it) }
        Text(
            "Par défaut, « Ouvrir le morceau ↗ » montre la version retenue et les autres versions " +
                "(à ouvrir ou à garder), « Rechercher dans NewPipe » et « Ouvrir avec… ».",
            style = MaterialTheme.typography.bodySmall,
        )
        Interrupteur("Trouver automatiquement le lien exact des morceaux", auto) {
            reglages.changerYtAuto(it)
        }
        Text(
            "L'application cherche elle-même sur YouTube Music la piste audio (pas la vidéo) la " +
                "plus ressemblante de chaque titre aimé : à l'ajout, puis lentement pour les anciens " +
                "(une par minute, appli ouverte). Un lien collé à la main n'est jamais remplacé. " +
                "L'application n'ouvre que des liens.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Read when the app comes back to the foreground (MainActivity.onStart).
        Interrupteur("Économiser les données (sans recherche lente des anciens titres)", econome, sobriete::changer)
        // Ouvrir avec : où partent les liens d'un morceau.
        Text("Ouvrir avec", style = MaterialTheme.typography.bodyMedium)
        // Draws one radio row per OuvrirAvec entry, in declaration order. The row's selectable
        // modifier and the RadioButton both call changerOuvrirAvec, so tapping either one selects
        // the option. If choix matches no entry, every button is shown unselected.
        OuvrirAvec.entries.forEach { option ->
            val actif = choix == option
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(actif) { reglages.changerOuvrirAvec(option) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(actif, { reglages.changerOuvrirAvec(option) })
                Text(option.libelle)
            }
        }
        // The list of installed apps is composed only while APPLI is the chosen option. It leaves
        // the composition as soon as another option is picked.
        if (choix == OuvrirAvec.APPLI) {
            val fixe by reglages.appliFixe.collectAsStateWithLifecycle()
            // Les applications installées qui ouvrent ces liens.
            val applis = remember { applisMorceau(ctx) }
            // With an empty list, only this notice is shown and the forEach below draws nothing.
            if (applis.isEmpty()) {
                Text(
                    "Aucune application installée n'ouvre ces liens : le sélecteur sera proposé.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each element is destructured into a package name and a label. The package name is
            // what gets stored and compared with appliFixe.
            applis.forEach { (pkg, libelle) ->
                val sur = fixe == pkg
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp)
                        .selectable(sur) { reglages.changerAppliFixe(pkg) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // As with the options above, the RadioButton repeats the row's action, so both
                    // targets store the same package.
                    RadioButton(sur, { reglages.changerAppliFixe(pkg) })
                    Text(libelle)
                }
            }
        }
        // This text is outside the APPLI branch, so it is shown whichever option is chosen.
        Text(
            "Le sélecteur d'Android propose toutes les applications installées qui ouvrent ces " +
                "liens (NewPipe, LibreTube, YouTube…). Si l'application choisie ne sait plus " +
                "ouvrir un lien, le sélecteur revient.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
