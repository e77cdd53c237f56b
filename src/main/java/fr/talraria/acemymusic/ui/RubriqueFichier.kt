/*
 * Shows what is known about the phone's own copy of a track, as one section of rows. It finds the
 * file either from the id carried by the request or by looking up artist and title in the local
 * index, then matches that id against the library's track list. If nothing matches, one "not
 * present" row is shown and the function returns. Otherwise it reads the per-file metadata map and
 * lays out rows for identity, loudness, tempo, matching, quality, duplicates and plays. Rows built
 * from the metadata entry pass null when that entry is absent, while rows about the file itself
 * still get values. State is collected from flows with the lifecycle, so rows follow changes to
 * the index, tracks, metadata and scan record.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * Les données du morceau tirées de son fichier, quand le téléphone l'a.
 */
@Composable
fun RubriqueFichier(infos: DemandeInfos) {
    val ctx = LocalContext.current
    val radios = getRadios(ctx)
    val index by radios.locaux.index.collectAsStateWithLifecycle()
    val morceaux by radios.musique.morceaux.collectAsStateWithLifecycle()
    // An explicit file id in the request wins, and the index is searched by artist and title only
    // when that id is null.
    val idFichier = infos.fichier ?: IndexLocal.fichier(index, infos.artiste, infos.titre)
    val fiche = idFichier?.let { id -> morceaux.find { it.id == id } }
    // A missing id and an id absent from the track list both end here, so no later row is
    // composed.
    if (fiche == null) {
        Info("Présent sur le téléphone", "non", pleineLargeur = true)
        return
    }

    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    val meta = fiches[fiche.id]
    Info("Présent sur le téléphone", "oui")
    if (meta != null) RubriqueProvenance(meta)

    // Identité.
    if (meta == null) Info("Fichier", fiche.nom)
    // The format is upper-cased and joined to the MIME type when there is one, as in "FLAC ·
    // audio/flac".
    Info(
        "Format",
        meta?.let { listOfNotNull(it.format.uppercase(), it.mime).joinToString(" · ") },
    )
    Info("Débit", meta?.debitKbps?.let { "$it kbit/s" })
    Info("Échantillonnage", meta?.frequenceHz?.let { "$it Hz" })
    Info("Pochette intégrée", meta?.let { if (it.pochette != null) "oui" else "non" })
    // A timestamp of zero or less counts as unset.
    Info("Dans l'index depuis", meta?.vu?.takeIf { it > 0 }?.let { dateHeure(it) })
    // Minutes are not wrapped at 60: 3 725 000 ms gives 62 minutes and 5 seconds, shown as
    // "62:05".
    Info(
        "Durée",
        fiche.dureeMs?.takeIf { it > 0 }?.let { "%d:%02d".format(it / 60_000, (it / 1000) % 60) },
    )

    // Le fichier, ce qu'il porte, et ce qu'on sait de son contenu.
    if (meta != null) InfosDuree(meta)
    Info("Taille", fiche.taille?.takeIf { it > 0 }?.let { octets(it) })
    Info(
        "Tags",
        listOf(fiche.artiste, fiche.titre, fiche.album, fiche.annee?.toString() ?: "")
            .filter { it.isNotBlank() }
            .joinToString(" · ").ifBlank { "aucun" },
    )
    if (meta != null) InfosTagsConnus(meta)
    // Keyed on the track, so the quick analysis is looked up again only when the track changes.
    val bpmRapide = remember(fiche) { radios.analyses.de(fiche)?.bpm }
    Info(
        "BPM",
        when {
            // Precedence runs from a stored tempo with its confidence (0.00 when that is null), to
            // the quick estimate, to a measured loudness with no tempo, and finally to "not
            // analysed".
            meta?.bpm != null -> "%.1f (ace-tempo-1, confiance %.2f)"
                .format(meta.bpm, meta.bpmConfiance ?: 0.0)
            bpmRapide != null -> "%.0f (analyse rapide de Mon mix)".format(bpmRapide)
            // Un volume déjà mesuré sans tempo : l'analyse n'a pas trouvé de pulsation.
            meta?.volumeLufs != null -> "aucune pulsation trouvée"
            else -> "pas encore analysé (en fond, en charge par défaut)"
        },
    )
    Info(
        "Volume perçu",
        meta?.volumeLufs?.let {
            // A NaN loudness is labelled unreadable instead of being formatted.
            if (it.isNaN()) "illisible"
            else {
                // A missing peak is shown as 0.00.
                val c = meta.crete ?: 0.0
                // Normalisation active : l'écart appliqué à la lecture.
                val norm = if (radios.reglages.normaliserSon.value) {
                    " · normalisé : %+.1f dB".format(
                        fr.talraria.acemymusic.coeur.GainLecture.normalisationDb(
                            it,
                            radios.reglages.cibleSonie.value,
                            radios.reglages.plafondBoost.value,
                        ),
                    )
                } else {
                    ""
                }
                "%.1f LUFS · crête %.2f$norm".format(it, c)
            }
        } ?: "pas encore mesuré",
    )
    InfosEnchainement(fiche, meta)
    // Only the first 16 characters of the hash are shown, followed by an ellipsis.
    Info("Empreinte du contenu", meta?.sha256?.let { "sha256 ${it.take(16)}…" })
    if (meta != null) InfosAcoustid(meta)
    if (meta != null) InfosIdentifiants(meta)

    // Un rattachement après téléchargement prime sur la méthode de rapprochement.
    val rattache = remember(fiche, infos) {
        // Looked up again when the track or the request changes.
        radios.locaux.associationDe(infos.artiste, infos.titre)
    }
    Info(
        "Correspondance",
        if (rattache?.origine == "rattachement") {
            "associé après téléchargement (le ${dateHeure(rattache.le)})"
        } else {
            // When there is no post-download link, the label comes from the index's matching
            // method, which is told whether an association exists for this artist and title.
            IndexLocal.methode(
                fiche,
                infos.artiste,
                infos.titre,
                associe = radios.locaux.associe(infos.artiste, infos.titre) != null,
            ).libelle
        },
    )

    if (meta != null) {
        // The quality codes are recomputed only when this file's entry changes.
        val codes = remember(meta) { fr.talraria.acemymusic.coeur.Qualite.codes(meta.biblio()) }
        Info(
            "Qualité",
            if (codes.isEmpty()) "rien à signaler"
            else codes.joinToString("\n") { "${it.libelle} : ${it.explication}" }, pleineLargeur = true,
        )
        // Le groupe est cherché dans l'index tout entier.
        val groupe = remember(fiches, meta) {
            // Groups are built from every indexed entry, and only the group that contains this
            // file is kept.
            fr.talraria.acemymusic.coeur.Doublons.groupes(fiches.values.map { it.biblio() })
                .find { g -> g.fiches.any { it.id == meta.id } }
        }
        Info(
            "Doublons",
            groupe?.let { g ->
                val autres = g.fiches.filter { it.id != meta.id }.joinToString("\n") {
                    "${it.nom} (${fr.talraria.acemymusic.coeur.Qualite.badge(it.format, it.debitKbps)})"
                }
                // When another file of the group is the one to keep, its name is taken from the
                // group's own list.
                val garde = if (g.garder == meta.id) "ce fichier" else g.fiches.first { it.id == g.garder }.nom
                "$autres\nÀ garder : $garde (${g.raison})"
            } ?: "aucun", pleineLargeur = true,
        )
        // A play count of zero reads as "never". Otherwise the count is followed by the last play
        // date, when one is stored.
        Info(
            "Écoutes dans l'appli",
            if (meta.lectures == 0) "jamais"
            else "${meta.lectures}" + (meta.derniereLecture?.let { " · dernière le ${dateHeure(it)}" }
                ?: ""),
        )
    }

    // Le dernier passage du balayage, avec son compte.
    val releve by radios.locaux.releve.collectAsStateWithLifecycle()
    // Shows the scan's date, file count, reread count and duration, and null when no scan has been
    // recorded.
    Info(
        "Dernière détection",
        releve?.let {
            "${dateHeure(it.le)} · ${it.fichiers} fichiers, ${it.relus} relus en ${it.ms} ms"
        },
    )
    if (meta != null) InfosCorrection(meta)
}

/** Les repères d'enchaînement du morceau, tirés de l'analyse de Mon mix. */
@Composable
private fun InfosEnchainement(fiche: Morceau, meta: FichierIndexe?) {
    val radios = getRadios(LocalContext.current)
    // Re-read when the track or its index entry changes.
    val a = remember(fiche, meta) { radios.analyses.de(fiche) }
    Info(
        "Enchaînement",
        a?.let {
            // The start is always listed, and the intro end, outro start and end only when
            // present, for example "début 0.0 s · fin 215.3 s".
            listOfNotNull(
                "début %.1f s".format(it.debut),
                it.finIntro?.let { s -> "intro jusqu'à %.1f s".format(s) },
                it.debutOutro?.let { s -> "outro dès %.1f s".format(s) },
                it.fin?.let { s -> "fin %.1f s".format(s) },
            ).joinToString(" · ")
        } ?: "pas encore analysé",
    )
}
