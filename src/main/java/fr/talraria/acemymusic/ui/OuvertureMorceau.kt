/*
 * Builds the shared "open a track" behaviour. rememberOuvertureMorceau keeps Compose state for a
 * running YouTube identification, a list of ambiguous versions and a sheet flag, and wraps them in
 * an OuvertureMorceau holder. Calling ouvrir either opens the track straight away or shows the
 * sheet, depending on a setting. The direct path tries a given video id, then a stored link, then
 * the local player, and last an asynchronous search. The holder's Dialogue must be placed in the
 * composition, since it alone shows the sheet and the version picker that these states trigger.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.CandidatYouTube
import fr.talraria.acemymusic.coeur.RequeteMorceau
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Ouverture d'un morceau : l'action d'ouverture, son état, le dialogue associé
 * et le choix d'une autre version (sans effet par défaut).
 */
class OuvertureMorceau(
    private val ouvrirFn: () -> Unit,
    val enCours: Boolean,
    val inconnu: Boolean,
    private val dialogue: @Composable () -> Unit,
    private val autreVersionFn: () -> Unit = {},
) {
    fun ouvrir() = ouvrirFn()
    fun autreVersion() = autreVersionFn()
    // Shows nothing until the sheet flag or the version list is set, so callers must emit it for
    // ouvrir and autreVersion to have any visible effect.
    @Composable fun Dialogue() = dialogue()
}

/**
 * Comportement unique "ouvrir un morceau" (titre, historique, recherche) : lecture directe ou
 * feuille de choix selon le paramètre, identification YouTube asynchrone (levée de doute si
 * plusieurs versions), historique `noterOuvert`.
 */
@Composable
fun rememberOuvertureMorceau(
    artisteAffiche: String,
    titreAffiche: String,
    videoId: String?,
): OuvertureMorceau {
    val contexte = LocalContext.current
    val radios = getRadios(contexte)
    val portée = rememberCoroutineScope()
    val enIdentification = remember { mutableStateOf(false) }
    // Null means no picker. A list of candidates with their scores opens the "Quelle version ?"
    // dialog until a choice, Aucune, Annuler or a dismiss sets it back to null.
    val versionsAvecScore: MutableState<List<Pair<CandidatYouTube, Double>>?> = remember { mutableStateOf(null) }
    // État local du menu du morceau, indépendant du réglage d'ouverture directe.
    val montrerFeuille = remember { mutableStateOf(false) }

    // noterOuvert runs before any branch, so the open is recorded even when the search finds
    // nothing or the user then cancels the picker.
    val ouvrirBrut: () -> Unit = {
        radios.locaux.noterOuvert(artisteAffiche, titreAffiche, "YouTube Music")
        // Ordre : id fourni > lien mémorisé > lecteur local > identification YouTube à la demande.
        val lien = videoId ?: radios.youtube.lien(artisteAffiche, titreAffiche)
        if (lien != null) {
            ouvrirMorceau(contexte, adresseMorceau(artisteAffiche, titreAffiche, lien))
        } else if (radios.locaux.present(artisteAffiche, titreAffiche)) {
            ouvrirMorceau(contexte, adresseMorceau(artisteAffiche, titreAffiche, null))
        } else {
            // Set before the launch so that enCours is true on the next recomposition; it is reset
            // as soon as chercherPiste returns, whatever the result.
            enIdentification.value = true
            portée.launch {
                val résultat = radios.youtube.chercherPiste(artisteAffiche, titreAffiche)
                enIdentification.value = false
                when {
                    // A sure match opens at once. Otherwise a non-empty list of best versions asks
                    // the user, and a null result or an empty list falls back to an address with
                    // no video id.
                    résultat?.sur != null ->
                        ouvrirMorceau(
                            contexte,
                            adresseMorceau(artisteAffiche, titreAffiche, résultat.sur!!.videoId),
                        )
                    résultat != null && résultat.meilleurs.isNotEmpty() ->
                        versionsAvecScore.value = résultat.meilleurs // levée de doute
                    else ->
                        ouvrirMorceau(contexte, adresseMorceau(artisteAffiche, titreAffiche, null))
                }
            }
        }
    }

    // The setting is read at each tap, not when the function is remembered, so a change takes
    // effect on the next tap.
    val ouvrir: () -> Unit = {
        if (radios.reglages.ouvrirDirect.value) ouvrirBrut() else montrerFeuille.value = true
    }

    // The sheet and the version picker hang on separate states, so both can be in the composition
    // at the same time.
    val feuille: @Composable () -> Unit = {
        if (montrerFeuille.value) {
            FeuilleMorceau(
                artisteAffiche, titreAffiche, videoId,
                fermer = { montrerFeuille.value = false },
            )
        }
        versionsAvecScore.value?.let { versions ->
            AlertDialog(
                onDismissRequest = { versionsAvecScore.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        versionsAvecScore.value = null
                        ouvrirMorceau(
                            contexte,
                            adresseMorceau(artisteAffiche, titreAffiche, null),
                        )
                    }) { Text("Aucune") }
                },
                dismissButton = {
                    TextButton(onClick = { versionsAvecScore.value = null }) { Text("Annuler") }
                },
                title = { Text("Quelle version ?") },
                text = {
                    Column {
                        Text(
                            "Aucun résultat assez sûr pour « $titreAffiche ». Choisissez :",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The score is dropped here, so libelleVersion gets none and the label has
                        // no score part; for example, a duration of 245 seconds shows as 4:05.
                        for ((v, _) in versions) {
                            // The chosen version's id is passed to retenir before the track opens
                            // with it.
                            TextButton(onClick = {
                                versionsAvecScore.value = null
                                radios.youtube.retenir(artisteAffiche, titreAffiche, v.videoId)
                                ouvrirMorceau(
                                    contexte,
                                    adresseMorceau(artisteAffiche, titreAffiche, v.videoId),
                                )
                            }) { Text(libelleVersion(v)) }
                        }
                    }
                },
            )
        }
    }

    // enCours is read from the state when this runs, so each recomposition after identification
    // starts or ends returns a holder with the new value.
    return OuvertureMorceau(
        ouvrirFn = ouvrir,
        enCours = enIdentification.value,
        inconnu =
            RequeteMorceau.interpreteInconnu(artisteAffiche, titreAffiche),
        autreVersionFn = { montrerFeuille.value = true },
        dialogue = feuille,
    )
}

/** Ligne nette d'une version candidate : titre · artiste · durée · score · vidéo. */
fun libelleVersion(k: CandidatYouTube, score: Double? = null): String =
    listOfNotNull(
        k.titre,
        k.artiste.ifBlank { null },
        k.dureeS?.let { "%d:%02d".format(it / 60, it % 60) },
        score?.let { "score %.2f".format(Locale.FRANCE, it) },
        if (!k.piste) "vidéo" else null,
    ).joinToString(" · ")
