/*
 * Works out where the cover shown for a track comes from and how it is stored, then displays that
 * in a Compose section with a thumbnail, origin, size, date, cache state and a button that opens
 * FeuillePochette. RubriquePochette first picks the URL to show. It then recomputes etatPochette
 * on the IO dispatcher whenever the request, the covers' version counter or that URL changes.
 * etatPochette tries a fixed sequence of cases: logo only, manual choice, URL patterns, automatic
 * DuckDuckGo entry, a stored decision, a local file, and finally plain cache details. Pixel size
 * and modification date are then read from the returned file's header only.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.coeur.DuckDuckGoImages
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.SourceJaquette
import fr.talraria.acemymusic.donnees.PochettesAffichees
import fr.talraria.acemymusic.getRadios
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * État de la pochette pour un titre et ce qui s'affiche (URL retenue), sans
 * téléchargement : d'où elle vient, date de réception, dernière validation,
 * revalidation planifiée, taille.
 */
fun etatPochette(c: Context, d: DemandeInfos, url: String?): EtatPochette {
    val radios = getRadios(c)
    // One key, built from artist and title, is used both to look up the manual choice and to find
    // its stored file.
    val cle = PochetteManuelle.cle(d.artiste, d.titre)
    val choisie = radios.pochettes.choisies.value[cle]
    // Read from disk on every call; it is null when the decisions file is missing or malformed.
    val decision = decision(c, d.artiste, d.titre)
    fun copie(u: String) = radios.jaquettes.copie(u)
    fun etatCache(u: String): String {
        // An index entry whose file is gone is reported the same as no entry at all.
        val e = radios.jaquettes.entree(u) ?: return "pas en cache"
        val f = radios.jaquettes.fichier(e)
        if (!f.isFile) return "pas en cache"
        // A decided entry takes precedence over the once-a-day revalidation wording, and with
        // neither an etag nor a modification date no suffix is added.
        val dec = if (radios.jaquettes.decidee(u)) " · décidée : servie sans requête"
        else if (e.etag != null || e.modifiee != null) " · revalidation 1 fois par jour" else ""
        // The receive and validate times are divided by 1000 before going to dateHeure.
        return "en cache (${octets(e.taille)}, ${e.type.name.lowercase()}) · " +
            "reçue le ${dateHeure(e.recue / 1000)} · validée le ${dateHeure(e.validee / 1000)}$dec"
    }

    // Checked first, so a logo-only setting overrides even a manual choice.
    if (radios.pochettes.logoSeulement(d.artiste, d.titre, d.stationId)) return EtatPochette(
        "pochette de la radio (logo), choisie pour ce titre ou cette station", null, null, "—",
    )
    // A manual choice beats every URL-based case; a null source means a file or PC import, and an
    // unknown source leaves the bare "choisie".
    choisie?.let {
        val precisionSource = when (it.source) {
            "ddg" -> " dans la grille DuckDuckGo"
            "url" -> " par une adresse"
            null -> " (fichier ou PC)"
            else -> ""
        }
        return EtatPochette(
            "choisie$precisionSource",
            it.origine,
            radios.pochettes.fichier(cle).let { f -> if (f.isFile) f else null },
            "gardée sur le téléphone (jamais effacée)",
        )
    }
    // The first matching branch wins, so reordering them changes the reported origin.
    return when {
        // The file is found by the last path segment without extension, e.g.
        // ".../integree-ab12.jpg" gives "integree-ab12".
        url != null && "integree-" in url -> EtatPochette(
            "intégrée au fichier", null,
            radios.pochettes.fichierParNom(url.substringAfterLast('/').substringBefore('.')),
            "gardée sur le téléphone (jamais effacée)",
        )
        // Here only the query string is cut, e.g. ".../p/fichier-7?v=3" gives "fichier-7".
        url != null && "/p/fichier-" in url -> EtatPochette(
            "pochette de votre fichier (intégrée ou image du dossier)", null,
            radios.pochettesFichiers.fichierParNom(url.substringAfterLast('/').substringBefore('?')),
            "gardée sur le téléphone",
        )
        // Tested before the null-URL branch, so an automatic DuckDuckGo cover is reported even
        // when no URL is passed.
        radios.pochettes.auto(d.artiste, d.titre) != null -> EtatPochette(
            "DuckDuckGo (automatique)",
            "requête : « ${DuckDuckGoImages.requete(d.artiste, d.titre)} »",
            radios.pochettes.fichierAutoDe(d.artiste, d.titre), "gardée sur le téléphone",
        )
        url != null && url.startsWith("content://media") -> EtatPochette(
            "Mon mix (jaquette de l'album, Android)", null, null, "lue par Android",
        )
        url != null && url.startsWith("android.resource:") -> EtatPochette(
            "image de Mon mix (aucune jaquette pour ce fichier)", null, null, "—",
        )
        url == null -> EtatPochette("aucune : logo de la station", null, null, "—")
        // A stored decision is only used when its URL is the one being shown; from here on url is
        // non-null.
        decision != null && decision.first == url ->
            EtatPochette(libelleSource(decision.second), url, copie(url), etatCache(url))
        // A file URI without a path yields File(""), which is not a file, so no size or date is
        // shown.
        url.startsWith("file:") -> EtatPochette(
            "image ID3 du flux", null,
            File(Uri.parse(url).path ?: ""),
            "fichier temporaire",
        )
        else -> EtatPochette(
            when {
                "coverartarchive.org" in url -> "Cover Art Archive"
                else -> "radio ou base acé"
            },
            url,
            copie(url),
            etatCache(url),
        )
    }
}

/**
 * Reads jaquettes-decisions.json, an object keyed by Normalisation.cleTitre whose values hold the
 * URL under "u" and a SourceJaquette name under "s". Any failure, such as a missing file, the
 * wrong shape or an unknown enum name, gives null.
 */
private fun decision(c: Context, artiste: String, titre: String): Pair<String, SourceJaquette>? {
    val fichier = File(c.filesDir, "jaquettes-decisions.json")
    return try {
        val obj = Json.parseToJsonElement(fichier.readText()) as JsonObject
        val o = obj[Normalisation.cleTitre(artiste, titre)] as? JsonObject
            ?: return null
        (o["u"] as JsonPrimitive).content to
            SourceJaquette.valueOf((o["s"] as JsonPrimitive).content)
    } catch (t: Throwable) {
        null
    }
}

/**
 * Exhaustive over SourceJaquette, so adding a source forces a label here.
 */
private fun libelleSource(s: SourceJaquette) = when (s) {
    SourceJaquette.MANUELLE -> "choisie"
    SourceJaquette.DDG_AUTO -> "DuckDuckGo (automatique)"
    SourceJaquette.BASE_ACE -> "base acé"
    SourceJaquette.RADIO -> "fournie par la radio"
    SourceJaquette.ID3 -> "image ID3 du flux"
    SourceJaquette.COVER_ART_ARCHIVE -> "Cover Art Archive (MusicBrainz)"
    SourceJaquette.FICHIER -> "pochette de votre fichier"
    SourceJaquette.LOGO -> "logo de la station"
    SourceJaquette.AUCUNE -> "aucune"
}

/**
 * Rubrique pochette de la page d'informations : origine, détail, taille,
 * date, cache, et le bouton qui ouvre la [FeuillePochette].
 */
@Composable
internal fun RubriquePochette(d: DemandeInfos) {
    val c = LocalContext.current
    val radios = getRadios(c)
    // Recalcule l'état quand une pochette change.
    val version by radios.pochettes.version.collectAsStateWithLifecycle()
    // A non-https URL (local, content: or file:) is kept as given; an https or null one lets
    // pourListe decide, passing the original and the track file's own cover.
    val pochette = d.pochette?.takeIf { !it.startsWith("https://") }
        ?: radios.pochettes.pourListe(
            d.artiste, d.titre, d.stationId,
            d.pochette,
            PochettesAffichees.pochetteFichierDuTitre(radios, d.artiste, d.titre),
        )
    // Stays null until the first computation ends, so the fields start empty.
    var etat by remember { mutableStateOf<EtatPochette?>(null) }
    // Changing any key cancels the running computation and starts a new one.
    LaunchedEffect(d, version, pochette) {
        // An exception gives a null state instead of crashing the composition.
        etat = withContext(Dispatchers.IO) { runCatching { etatPochette(c, d, pochette) }.getOrNull() }
    }
    // Dimensions décodées depuis l'en-tête (gratuit, sans charger l'image).
    val dims = remember(etat) {
        // Recomputed only when etat changes; with inJustDecodeBounds the header alone is read.
        val f = etat?.fichier?.takeIf(File::isFile)
        if (f == null) null else BitmapFactory.Options()
            .apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeFile(f.path, it) }
            .let { Triple(it.outWidth, it.outHeight, f) }
    }

    // The thumbnail and the origin column sit side by side, top-aligned.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Miniature de la pochette affichée.
        if (pochette != null) AsyncImage(
            pochette,
            "Pochette de ${d.titre}",
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        // The column takes the width left after the 96 dp thumbnail.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Info("Origine", etat?.origine, true)
            etat?.detail?.let { Info("Détail", it, true) }
        }
    }
    // La taille : celle du fichier.
    Info("Taille", dims?.let { (l, h, f) ->
        (if (l > 0) "$l × $h px · " else "") + octets(f.length())
    })
    // Date de dernière modification du fichier.
    Info("Date", dims?.third?.lastModified()
        ?.takeIf { it > 0 }?.let { dateHeure(it / 1000) })
    // The cache line comes straight from etatPochette, e.g. "pas en cache" or "gardée sur le
    // téléphone".
    Info("Cache", etat?.cache, true)
    // Bouton qui ouvre la feuille de choix de pochette.
    var feuille by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { feuille = true },
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    ) { Icon(Icons.Default.Add, null); Text(" Changer la pochette") }
    // The sheet stays composed while feuille is true, and onFermer hides it again.
    if (feuille) FeuillePochette(
        d.artiste, d.titre, pochette, depuisInformations = true,
        fermer = { feuille = false },
    )
}
