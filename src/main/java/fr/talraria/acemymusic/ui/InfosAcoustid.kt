/*
 * Composable that shows three Info rows for an indexed file: the stored Chromaprint fingerprint,
 * the AcoustID match, and a licence notice. The fingerprint is read on the IO dispatcher through
 * the DepotEmpreintesAcoustid repository. The repository's state also says whether a background
 * computation is running or queued. When the fingerprint holds no recording, the row falls back to
 * the per-file AcoustID response kept in the corrections flow.
 */
package fr.talraria.acemymusic.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AcoustId
import fr.talraria.acemymusic.coeur.EmpreinteFichier
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Le fichier selon l'empreinte acoustique : la valeur Chromaprint calculée
 * et l'enregistrement MusicBrainz que l'empreinte désigne selon AcoustID.
 */
@Composable
fun InfosAcoustid(indexe: FichierIndexe) {
    val context = LocalContext.current
    val acoustid = remember(context) { DepotEmpreintesAcoustid.de(context) }
    val etat by acoustid.etat.collectAsStateWithLifecycle()
    // Keyed on the file id, so switching files resets the row to null until the effect below has
    // reloaded it.
    val fichier = remember(indexe.id) { mutableStateOf<EmpreinteFichier?>(null) }
    val donnees = getRadios(context).corrections.acoustid.collectAsStateWithLifecycle()
    // Relit l'empreinte quand le fichier change ou qu'un calcul vient d'aboutir.
    val calculees = etat.calculees
    LaunchedEffect(indexe.id, indexe.modifie, calculees) {
        fichier.value = withContext(Dispatchers.IO) {
            // A failing read becomes null, so the row shows the pending or not-computed text
            // instead of throwing.
            runCatching { acoustid.empreinte(Uri.parse(indexe.uri), false) }.getOrNull()
        }
    }
    val local = fichier.value
    when {
        local != null -> {
            // Zero when brute() returns null.
            val pcm = local.brute()?.size ?: 0
            // Seconds are shown without decimals (29.6 shows as "30"), and only the first 12
            // characters of the fingerprint appear.
            Info("Empreinte Chromaprint", "$pcm entiers (${"%.0f".format(local.secondes)} s analysées, durée ${local.duree} s) · " +
                    "calculée le ${dateHeure(local.calculeLe / 1000)} · « ${local.empreinte.take(12)}… »", true)
        }
        etat.enCours || etat.enAttente > 0 ->
            Info("Empreinte Chromaprint", "en attente : calcul en tâche de fond (${etat.enAttente} fichier(s))", true)
        else -> Info("Empreinte Chromaprint", "pas encore calculée", true)
    }
    val reponse = donnees.value[indexe.id]
    Info(
        "AcoustID",
        when {
            // A score of 0.873 gives rint(87.3) = 87 %, and a null score shows 0 %.
            local?.recordingMbid != null -> "score ${Math.rint((local.score ?: 0.0) * 100).toInt()} % · " +
                    "enregistrement MusicBrainz ${local.recordingMbid}"
            // A positive cherche means a lookup was made but matched no recording.
            local != null && local.cherche > 0L ->
                "aucun enregistrement pour cette empreinte (demandé le ${dateHeure(local.cherche / 1000)})"
            // The prefix is dropped because the row label already says AcoustID.
            reponse != null -> AcoustId.etatCourt(reponse)?.removePrefix("AcoustID : ")
            else -> "pas encore demandé (« Corriger les tags » le demande avec la clé du compte)"
        },
        true,
    )
    Info(
        "Licences du calcul",
        "Chromaprint (MIT), rééchantillonnage d'après libswresample (LGPL-2.1 ou ultérieure) : textes et sources dans « À propos »",
        true,
    )
}
