package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.AssociationLisible
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.NettoyageFichiers
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.LecteurExtrait

/**
 * La télécommande de lecture que l’écran fournit. Optionnelle : sans elle, pas de mini-lecteur.
 */
val LocalTelecommande = staticCompositionLocalOf<Telecommande?> { null }

/**
 * Le modèle des radios, fourni par l’écran. Sans lui, le mini-lecteur n’affiche rien.
 */
val LocalModeleRadios = staticCompositionLocalOf<RadiosViewModel?> { null }

/**
 * Mini-lecteur : l’écoute d’essai en cours, puis la radio que suit le moteur
 * ([EtatTelecommande.stationId]) ; absent quand il n’y a ni l’une ni l’autre.
 */
@Composable
fun BarreLecture(onOuvrirLecture: () -> Unit = { Navigation.ouvrir(Ecran.LECTURE) }) {
    val telecommande = LocalTelecommande.current ?: return
    // Only the model's presence is checked. Without it the function returns before collecting any
    // flow and renders nothing.
    LocalModeleRadios.current ?: return
    val radios = getRadios(LocalContext.current)
    val etat by telecommande.etat.collectAsStateWithLifecycle()
    val liste by radios.maRadios.liste.collectAsStateWithLifecycle()
    val essai by LecteurExtrait.enCours.collectAsStateWithLifecycle()
    val lecture =
        MaRadio.station(etat.stationId, liste.associate { it.stationId to it.nom })
    // With neither an essay nor a followed station, no empty column is emitted.
    if (lecture == null && essai == null) return
    Column(
        modifier = Modifier.fillMaxWidth().testTag("barre-lecture"),
    ) {
        // L’écoute d’essai en cours passe d’abord.
        essai?.let { LigneEcouteEssai(it) }
        if (lecture != null) {
            MiniLecteur(
                s = lecture,
                lecture = etat,
                onOuvrir = onOuvrirLecture,
                onBasculer = { telecommande.basculer(lecture) },
                onArreter = { telecommande.arreter() },
            )
        }
    }
}

/**
 * La ligne de l’écoute d’essai : ce qui est à l’écoute (par le libellé du fichier), pour quoi
 * l’essai est proposé, et un bouton pour l’arrêter.
 */
@Composable
fun LigneEcouteEssai(id: String) {
    val radios = getRadios(LocalContext.current)
    val serie by LecteurExtrait.serieEnCours.collectAsStateWithLifecycle()
    // The prefix test rejects ids that do not start with "fichier:", because removePrefix then
    // returns the id unchanged. Example: "fichier:42" gives 42, while "radio:42" or "fichier:abc"
    // give null, so the line shows the unknown-title label.
    val fichier = remember(id) { id.removePrefix("fichier:").takeIf { it != id }?.toLongOrNull() }
    // Keyed on id only, so the label and target are computed once per essay and are not refreshed
    // if the file's record changes while it plays.
    val libelle = remember(id) {
        fichier?.let { radios.locaux.fiche(it)?.nom }?.let(NettoyageFichiers::libelle)
            ?: "Extrait d'un titre inconnu"
    }
    // À qui cet essai sert, s’il est proposé pour un titre.
    val cible = remember(id) {
        fichier?.let {
            // The pair's components are passed to AssociationLisible.pour in reverse order.
            radios.etatTitres.titrePropose(it)?.let { (premier, second) -> AssociationLisible.pour(second, premier) }
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("ecoute-essai"),
        tonalElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text column take the remaining width, so the stop button keeps
            // its size and long names are ellipsized.
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(
                    // « 2 sur 3 » : la position dans la série d’essais.
                    "Écoute d'essai" + (serie?.let { " · ${it.first} sur ${it.second}" } ?: ""),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // « Votre fichier » quand l’essai est proposé pour un titre ; sinon le nom seul.
                Text(
                    if (cible != null) "Votre fichier : $libelle" else libelle,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Pour quoi ce son est proposé.
                cible?.let {
                    Text(
                        it,
                        modifier = Modifier.testTag("essai-pour"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            TextButton(
                onClick = { LecteurExtrait.arreter() },
                modifier = Modifier.testTag("arreter-essai"),
            ) { Text("Arrêter") }
        }
    }
}
