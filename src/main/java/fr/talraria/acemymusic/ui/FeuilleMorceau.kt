package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.AutresVersions
import fr.talraria.acemymusic.coeur.CandidatYouTube
import fr.talraria.acemymusic.coeur.ServiceEcoute
import fr.talraria.acemymusic.coeur.VersionMorceau
import fr.talraria.acemymusic.coeur.YouTubeMusic
import fr.talraria.acemymusic.getRadios

/**
 * Feuille « cette version, ou une autre ? » pour un morceau : un lien en
 * haut (la version retenue, ou la recherche YouTube Music si aucune n'est
 * retenue), les services d'écoute, puis la liste des autres versions
 * trouvées avec un « Ouvrir » et un « Utiliser cette version » par version.
 * @param videoId l'identifiant déjà connu, sinon le lien mémorisé est lu.
 * @param charger charge les autres versions ; absent, la recherche
 * YouTube Music du téléphone fait le travail.
 * @param surGarder appelé avec la version choisie par « Utiliser cette version ».
 */
@Composable
fun FeuilleMorceau(
    artiste: String,
    titre: String,
    videoId: String?,
    fermer: () -> Unit,
    charger: (suspend () -> Result<List<VersionMorceau>>)? = null,
    surGarder: (CandidatYouTube) -> Unit = {},
) {
    val contexte = LocalContext.current
    val radios = getRadios(contexte)
    val presentLocalement = remember(artiste, titre) { radios.locaux.present(artiste, titre) }
    // remember has no key here, so a new artiste or titre keeps the previous choice while the
    // effect reloads versions.
    var retenu: String? by remember {
        mutableStateOf(videoId ?: radios.youtube.lien(artiste, titre))
    }
    // null = en cours ; résultat = succès (liste) ou échec (cause, JAMAIS "aucune version").
    var versions: Result<List<VersionMorceau>>? by remember { mutableStateOf(null) }

    // Un morceau déjà sur le téléphone ne déclenche aucune recherche,
    // sauf si un chargeur est fourni.
    LaunchedEffect(artiste, titre) {
        // Returning early leaves versions null for good, so the display below tests this same
        // condition before the null check; otherwise the spinner would never stop.
        if (presentLocalement && charger == null) return@LaunchedEffect // matière première locale : rien à chercher
        val loader: suspend () -> Result<List<VersionMorceau>> =
            charger ?: { radios.youtube.versions(artiste, titre) }
        versions = loader()
        // Pas de version retenue ? La première piste sûre (score > 0.85)
        // est retenue d'office.
        if (retenu == null) {
            // A version is picked automatically only if nothing is retained yet, and only for a
            // track whose score is strictly above 0.85: 0.86 qualifies, 0.85 does not. This pick
            // updates the screen state only; retenir is called only from "Utiliser cette version".
            versions?.getOrNull()?.firstOrNull { it.candidat.piste && it.score > 0.85 }
                ?.let { retenu = it.candidat.videoId }
        }
    }
    // Pending and failed results both give an empty list; the error text comes from versions
    // itself.
    val liste = versions?.getOrNull().orEmpty()
    // This is null while loading, after a failure, or when the retained id (from videoId or the
    // stored link) is not among the loaded versions. The subtitle then falls back.
    val actuelle = liste.firstOrNull { it.candidat.videoId == retenu }

    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("feuille-morceau"),
        ) {
            Text(
                AutresVersions.texteRecherche(artiste, titre),
                style = MaterialTheme.typography.titleMedium,
            )
            // Ouvre la version retenue, ou la recherche YouTube Music s'il
            // n'y en a pas.
            Button(
                onClick = {
                    radios.locaux.noterOuvert(artiste, titre, "YouTube Music")
                    ouvrirMorceau(contexte, adresseMorceau(artiste, titre, retenu))
                    fermer()
                },
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Text(if (retenu != null) "Ouvrir cette version ↗" else "Ouvrir la recherche ↗")
            }
            val sourceLien = radios.youtube.sourceLien(artiste, titre, videoId)
            val sousTitre = listOfNotNull(actuelle?.candidat?.let { libelleVersion(it) }, sourceLien)
                .joinToString(" · ").ifEmpty {
                    if (retenu == null) "Aucune version retenue pour l'instant" else "Version retenue"
                }
            Text(sousTitre, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            // Les services d'écoute proposés.
            Text("Écouter ailleurs", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
            ServicesEcouteLigne(artiste, titre, ServiceEcoute.YOUTUBE_MUSIC, { fermer() })

            // Les AUTRES versions trouvées.
            Text("Autres versions", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
            when {
                // This case must stay ahead of versions == null, which also holds when the effect
                // returned without loading.
                presentLocalement && charger == null -> Text(
                    "Ce morceau est déjà sur le téléphone : aucune recherche.",
                    style = MaterialTheme.typography.bodySmall,
                )
                versions == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.padding(8.dp).size(20.dp), strokeWidth = 2.dp)
                    Text("Recherche des versions…", style = MaterialTheme.typography.bodySmall)
                }
                versions?.isFailure == true -> {
                    // Échec : la cause est affichée, jamais « Aucune version ».
                    val cause = versions?.exceptionOrNull()?.message ?: "Recherche impossible."
                    Text("$cause Réessayez dans quelques secondes.", style = MaterialTheme.typography.bodySmall)
                }
                else -> for (version in liste.filter { it.candidat.videoId != retenu }) {
                    Row(
                        modifier = Modifier.fillMaxWidth().testTag("version"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            libelleVersion(version.candidat, version.score),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        TextButton(onClick = { ouvrirMorceau(contexte, YouTubeMusic.urlWatch(version.candidat.videoId)) }) { Text("Ouvrir") }
                        TextButton(onClick = {
                            // Mémorise ce choix pour le morceau.
                            radios.youtube.retenir(artiste, titre, version.candidat.videoId)
                            retenu = version.candidat.videoId
                            surGarder(version.candidat)
                        }) { Text("Utiliser cette version") }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Recherche dans NewPipe, ou ouverture avec choix de l'application.
                OutlinedButton(onClick = { rechercherDansNewPipe(contexte, artiste, titre) }) { Text("NewPipe") }
                // This uses the same address as the top button, so it follows the current choice.
                OutlinedButton(onClick = { ouvrirMorceauAvecChoix(contexte, adresseMorceau(artiste, titre, retenu)) }) { Text("Avec…") }
            }
        }
    }
}
