package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.Identifiants
import fr.talraria.acemymusic.coeur.duree.CasDuree

/*
Unité de la bibliothèque indexée : identité ([id], [uri], [nom], [dossier]),
tags ([artiste], [titre], [album], [annee], [piste], [disque], [artisteAlbum],
[anneeAlbum]), propriétés audio ([format], [debitKbps], [frequenceHz]),
mesures ([bpm], [bpmConfiance], [volumeLufs], [gainDb], [crete]), audit
technique ([sha256], [cleAudio]), compteurs ([lectures], [derniereLecture]),
empreinte ([chromaprint], [chromaprintDuree]) et identification
([acoustidScore], [recordingMbid], [identifiants]).
La colonne [source] trace la provenance des tags ("mediastore" par défaut).
*/
data class FichierIndexe(
    val id: Long,
    val uri: String,
    val nom: String,
    val dossier: String = "",
    val taille: Long,
    val modifie: Long,
    val dureeMs: Long = 0L,
    val artiste: String = "",
    val titre: String = "",
    val album: String = "",
    val albumId: Long? = null,
    val annee: Int? = null,
    val cles: String = "",
    val mime: String? = null,
    val format: String = "",
    val debitKbps: Int? = null,
    val frequenceHz: Int? = null,
    val pochette: String? = null,   // clé de cache pochette, null = pas de pochette
    val bpm: Double? = null,
    val bpmConfiance: Double? = null,
    // NULL = non mesuré.
    val volumeLufs: Double? = null,
    val gainDb: Double? = null,
    val crete: Double? = null,
    val qualite: String? = null,
    val sha256: String? = null,     // NULL = audit tech non fait
    val cleAudio: String? = null,   // null = audit non fait
    val vu: Long = 0L,
    val source: String = "mediastore",
    // Compteur de lectures.
    val lectures: Int = 0,
    // Dernière écoute ; null = jamais écouté.
    val derniereLecture: Long? = null,
    // Empreinte Chromaprint + durée source. NULL = pas calculée.
    val chromaprint: String? = null,
    val chromaprintDuree: Int? = null,
    // Score AcoustID et MBID d'enregistrement. NULL = aucune identification nette.
    val acoustidScore: Double? = null,
    val recordingMbid: String? = null,
    // Identifiants MusicBrainz riches, encodés (voir [Identifiants]).
    val identifiants: String? = null,
    // Position en album ([piste], [disque]) : chaînes brutes, null si absentes.
    val piste: String? = null,
    val disque: String? = null,
    val artisteAlbum: String? = null,
    val anneeAlbum: Int? = null
) {
    // Décode les identifiants riches.
    fun ids(): Identifiants = Identifiants.decoder(identifiants)

    // Vue du domaine de ce fichier.
    fun biblio(): FicheBiblio {
        // The duration case is looked up from id, taille and modifie, never from dureeMs. Both
        // reach FicheBiblio: dureeMs as stored and the case alongside it.
        val duree: CasDuree? = DureesConnues.cas(id, taille, modifie)
        // Arguments are positional, so their order must follow FicheBiblio's parameters. nom,
        // artiste, titre and album are all Strings, so swapping two still compiles and silently
        // mixes the fields. Only whether a cover exists is passed, never its cache key. A
        // whitespace-only piste, disque or artisteAlbum is kept. anneeAlbum and dossier go through
        // unfiltered, so dossier may arrive as "".
        return FicheBiblio(
            id, nom, artiste, titre, album,
            annee, dureeMs, taille, format,
            debitKbps, pochette != null, modifie,
            lectures, bpm, duree,
            // Chaîne vide = absent : un tag vide ne se propage jamais
            // jusqu'au rendu.
            piste?.takeIf { it.isNotEmpty() },
            disque?.takeIf { it.isNotEmpty() },
            artisteAlbum?.takeIf { it.isNotEmpty() },
            anneeAlbum,
            dossier
        )
    }
}
