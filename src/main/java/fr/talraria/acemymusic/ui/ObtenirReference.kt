/*
 * Opens a track's chosen version in NewPipe and shows a bottom sheet of ranked candidate versions.
 * obtenirDansNewPipe uses a stored choice when there is one; otherwise it resolves a video id on
 * the radios coroutine scope, then returns to the main thread to call envoyerANewPipe or
 * rechercherDansNewPipe. FeuilleAutresVersions loads a DepotObtenir.Obtention for each artist and
 * title. It shows a spinner while that value is null, then the reference line and up to MAX_LIGNES
 * rows drawn by LigneVersion. Clicking a row records the choice with retenir, opens that version
 * and closes the sheet. libelleReference builds the reference label shown above the rows.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.AutresVersions
import fr.talraria.acemymusic.coeur.ClasseObtenir
import fr.talraria.acemymusic.coeur.ClassementObtenir
import fr.talraria.acemymusic.coeur.ReferenceTitre
import fr.talraria.acemymusic.donnees.DepotObtenir
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun adresseNewPipe(videoId: String): String = "https://www.youtube.com/watch?v=$videoId"

/**
 * Ouvre dans NewPipe la version retenue du titre. S'il existe un choix
 * enregistré, on l'ouvre directement ; sinon on la résout en coroutine via
 * [DepotObtenir.aOuvrir] et l'on se rabat sur une recherche NewPipe quand
 * il n'y a rien à ouvrir (résolution vide ou en échec).
 */
fun obtenirDansNewPipe(c: Context, artiste: String, titre: String) {
    val radios = getRadios(c)
    // A stored choice short-circuits the lookup: there is no toast and no coroutine, and the
    // version opens at once.
    val choisi = radios.obtenir.choisi(artiste, titre)
    if (choisi != null) {
        envoyerANewPipe(c, artiste, titre, adresseNewPipe(choisi))
        return
    }
    Toast.makeText(c, "Recherche de la version de référence…", Toast.LENGTH_SHORT).show()
    radios.portee.launch {
        // runCatching turns a thrown exception into null, so a failed lookup and an empty one both
        // lead to the NewPipe search fallback.
        val videoId = runCatching { radios.obtenir.aOuvrir(artiste, titre) }.getOrNull()
        // Hands the result back to Dispatchers.Main before calling the Context-based helpers,
        // whatever dispatcher radios.portee uses.
        withContext(Dispatchers.Main) {
            if (videoId != null) envoyerANewPipe(c, artiste, titre, adresseNewPipe(videoId))
            else rechercherDansNewPipe(c, artiste, titre)
        }
    }
}

/** Nombre maximal de versions proposées dans la feuille. */
private const val MAX_LIGNES = 8

/**
 * Feuille listant les versions classées du titre, avec la version de
 * référence quand elle est connue. [charger] fournit le classement ; null,
 * il est demandé au dépôt à l'ouverture de la feuille.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleAutresVersions(
    artiste: String,
    titre: String,
    fermer: () -> Unit,
    charger: (suspend () -> DepotObtenir.Obtention)? = null,
) {
    val contexte = LocalContext.current
    val radios = getRadios(contexte)

    // null means "still loading" and selects the spinner branch. The state has no keys, so when
    // artist or title change the old value stays shown until the new load writes over it.
    val obtention = remember { mutableStateOf<DepotObtenir.Obtention?>(null) }
    // The effect is keyed on artiste and titre only: changing either cancels and restarts the
    // load, while a new charger lambda alone does not. Any failure becomes an Obtention with both
    // fields null, so the sheet leaves the loading state and shows both the "no reference" and
    // "search impossible" messages.
    LaunchedEffect(artiste, titre) {
        obtention.value = runCatching {
            // classer is called only when no charger was passed, because a given charger always
            // yields a non-null Obtention.
            charger?.invoke() ?: radios.obtenir.classer(artiste, titre)
        }.getOrDefault(DepotObtenir.Obtention(resultat = null, reference = null))
    }

    // Le choix enregistré, relu quand le classement arrive ; il marque la
    // ligne « retenue ».
    val choisi = remember(obtention.value) { radios.obtenir.choisi(artiste, titre) }

    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("feuille-autres-versions")
        ) {
            Text(
                AutresVersions.texteRecherche(artiste, titre),
                style = MaterialTheme.typography.titleMedium
            )

            // Copied into a local val so the null check below smart-casts.
            val charge = obtention.value
            if (charge == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(8.dp)
                            .size(20.dp),
                        strokeWidth = 2.dp
                    )
                    Text(
                        "Recherche de la version de référence…",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // The same reference is also passed to every row, where libelleDuree uses it to
                // label durations.
                val reference = charge.reference
                Text(
                    if (reference == null) {
                        "Aucune version de référence trouvée (single ou album) : classement d'après le titre."
                    } else {
                        "Référence : ${libelleReference(reference)}"
                    },
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .testTag("reference-obtenir"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                // A null resultat gives an empty list, so only the error text appears. A non-null
                // result with no classes shows nothing below the reference line.
                val classes = charge.resultat?.classes.orEmpty()
                if (charge.resultat == null) {
                    Text(
                        "Recherche YouTube Music impossible pour l'instant. Réessayez dans quelques secondes.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Keeps the order given by classes and shows only the first eight. A row is marked
                // "retenue" when its videoId equals the stored choice read above.
                classes.take(MAX_LIGNES).forEach { classe ->
                    val aEteRetenu = classe.candidat.videoId == choisi
                    // Un clic sur une ligne retient cette version puis l'ouvre
                    // dans NewPipe.
                    val ouvrir = {
                        radios.obtenir.retenir(artiste, titre, classe.candidat.videoId)
                        envoyerANewPipe(
                            contexte,
                            artiste,
                            titre,
                            adresseNewPipe(classe.candidat.videoId)
                        )
                        fermer()
                    }
                    LigneVersion(
                        classe = classe,
                        titre = reference,
                        retenue = aEteRetenu,
                        onClick = ouvrir
                    )
                }
            }
            // This button is always present, even while loading. It runs a plain NewPipe search,
            // skips the ranking and does not record a choice.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = {
                        rechercherDansNewPipe(contexte, artiste, titre)
                        fermer()
                    }
                ) { Text("FIND IN NEWPIPE") }
            }
        }
    }
}

/**
 * Draws one candidate: its title with an optional badge, a details line, and any defects in the
 * error colour. The whole column and the badge share the same onClick.
 */
@Composable
private fun LigneVersion(
    classe: ClasseObtenir,
    titre: ReferenceTitre?,
    retenue: Boolean,
    onClick: () -> Unit,
) {
    val candidat = classe.candidat
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp)
            .testTag("version-obtenir")
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                candidat.titre,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The badge is shown only for candidates that the ranking flags as matching the
            // reference.
            if (classe.reference) {
                // Le badge a la même action qu'un clic sur la ligne.
                AssistChip(
                    onClick = onClick,
                    label = { Text("FIND IN NEWPIPE") },
                    modifier = Modifier.testTag("badge-reference")
                )
            }
        }
        // piste is checked before officiel, so a track from an official channel is labelled
        // "piste", not "chaîne officielle".
        val type = when {
            candidat.piste -> "piste"
            candidat.officiel -> "chaîne officielle"
            else -> "vidéo"
        }
        // Null parts are dropped, and a blank artist is first turned into null. For example,
        // artist "A" with no duration label, no album and not retained gives "A · vidéo".
        val details = listOfNotNull(
            candidat.artiste.ifBlank { null },
            ClassementObtenir.libelleDuree(candidat, titre),
            type,
            candidat.album,
            if (retenue) "retenue" else null
        ).joinToString(" · ")
        Text(
            details,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Defects are listed, comma-separated, only when there is at least one.
        if (classe.defauts.isNotEmpty()) {
            Text(
                classe.defauts.joinToString(", "),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** « libellé · type année · durée · source, Discogs : … » ; les éléments absents sont omis. */
fun libelleReference(r: ReferenceTitre): String {
    // Type and year share one segment separated by a space, so type "album" with year 1999 gives
    // "album 1999". If both are missing the result is "", and ifEmpty below drops it.
    val type = listOfNotNull(r.type, r.annee?.toString())
        .joinToString(" ")
    val duree = r.dureeS?.let(ClassementObtenir::minutes)
    // The Discogs part is added to the source inside the same segment: source "S" with discogs "D"
    // gives "S, Discogs : D".
    val discogs = r.discogs?.let { ", Discogs : $it" }.orEmpty()
    // For example, libelle "L", type "album", year 1999, no duration, source "S" and no Discogs
    // give "L · album 1999 · S".
    return listOfNotNull(r.libelle, type.ifEmpty { null }, duree, r.source + discogs)
        .joinToString(" · ")
}
