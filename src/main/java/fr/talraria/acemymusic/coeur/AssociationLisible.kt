package fr.talraria.acemymusic.coeur

/**
 * Textes affichés dans l'écran d'association entre les titres entendus à la radio
 * et les fichiers de la bibliothèque locale.
 */
object AssociationLisible {
    const val DANS_BIBLIOTHEQUE = "Dans votre bibliothèque"

    const val ENTENDU_RADIO = "Entendu à la radio"

    const val C_EST_CELUI_LA = "C'est celui-là"

    const val NON = "Non"

    const val CHERCHER = "Chercher un autre fichier…"

    const val AUCUN = "Aucun de ceux-là"

    const val VOTRE_FICHIER_Q = "Votre fichier ?"

    const val FAQ = "À quoi sert Associer ?"

    const val AIDE =
        "Pour chaque titre entendu à la radio, choisissez le fichier de votre bibliothèque " +
            "qui est le même morceau."

    fun pour(titre: String, artiste: String) = "pour « ${titreArtiste(titre, artiste)} »"

    fun associerSurs(n: Int) =
        if (n == 1) "Associer le titre sûr" else "Associer les $n sûrs"

    fun ecarte(titre: String) = "Fichier écarté pour « ${titre.trim()} »."

    /** Station et nombre d'écoutes, séparés par « · », vide si aucun des deux n'est connu. */
    fun ecoutes(station: String?, fois: Int): String =
        listOfNotNull(
            station?.takeIf { it.isNotBlank() },
            if (fois > 0) "$fois écoute${if (fois > 1) "s" else ""}" else null,
        ).joinToString(" · ")

    /**
     * Prépare une ligne de fiche candidat : durée locale, écart estimé, puis
     * uniquement le dernier segment du dossier, jamais le chemin complet.
     */
    fun detailCandidat(dureeMs: Long, ecartMs: Long?, dossier: String): String {
        // Trailing slashes are dropped before taking the last segment, so " /musique/Rock/ " gives
        // "Rock". A path without '/' is kept whole.
        val fichier = dossier.trim().trimEnd('/').substringAfterLast('/')
        return listOf(
            duree(dureeMs),
            CandidatsAssociation.ecartTexte(ecartMs),
            fichier,
        ).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * Question posée pour un candidat local : titre et artiste, ou à défaut le nom
     * de fichier nettoyé, suivis de la durée.
     */
    fun votreFichierQ(titre: String, artiste: String, nom: String, dureeMs: Long): String {
        // When both title and artist are blank, the cleaned file name stands in, so the question
        // never shows only a duration.
        val principal = titreArtiste(titre, artiste).ifEmpty { NettoyageFichiers.libelle(nom) }
        val detail = duree(dureeMs)
        return "$VOTRE_FICHIER_Q ${listOf(principal, detail).filter { it.isNotEmpty() }.joinToString(" · ")}"
    }

    /**
     * n counts the candidate already shown, so 3 gives "+ 2 autres", 2 gives "+ 1 autre", and 1 or
     * less gives an empty string.
     */
    fun autresCandidats(n: Int) =
        (n - 1).takeIf { it > 0 }?.let { reste ->
            val accord = if (reste > 1) "s" else ""
            "+ $reste autre$accord"
        }.orEmpty()

    /**
     * Assemble titre et artiste. Si l'un manque, le tiret long est omis ; si les
     * deux manquent, retourner une chaîne vide laisse l'appelant choisir un nom de fichier.
     */
    fun titreArtiste(titre: String, artiste: String): String {
        val nomDistinct = artiste.trim()
        return listOf(titre.trim(), nomDistinct)
            .filter { it.isNotEmpty() }
            .joinToString(" — ")
    }

    /** Durée en `m:ss`, vide si inconnue, pour une liste compacte de candidats. */
    fun duree(ms: Long): String {
        // Zero or negative means unknown duration. The empty result is filtered out by the callers
        // that join parts with " · ".
        if (ms <= 0L) return ""
        // Integer division drops leftover milliseconds, so 185_999 ms gives 185 s, then "3:05".
        val secondes = ms / 1000
        return "${secondes / 60}:${(secondes % 60).toString().padStart(2, '0')}"
    }

    /** Texte compact du morceau entendu à la radio, avec station et nombre d'écoutes s'il dépasse un. */
    fun entendu(titre: String, artiste: String, station: String? = null, fois: Int = 0): String {
        val detail = listOfNotNull(
            station?.takeIf { it.isNotBlank() },
            if (fois > 1) "$fois fois" else null,
        )
        // The parentheses appear only when a station or a repeat count exists. A single hearing is
        // not mentioned here, unlike ecoutes.
        val suffixe = if (detail.isEmpty()) "" else " (${detail.joinToString(", ")})"
        return "Entendu : ${titreArtiste(titre, artiste)}$suffixe"
    }

    /**
     * Ligne de fiche : titre — artiste (ou nom de fichier nettoyé), durée, puis
     * dossier suivi de « /… ».
     */
    fun fichierCourt(
        titre: String,
        artiste: String,
        nom: String,
        dureeMs: Long,
        dossier: String,
    ): String {
        val principal = titreArtiste(titre, artiste).ifEmpty { NettoyageFichiers.libelle(nom) }
        // A blank folder is left out entirely instead of showing a lone "/…".
        val dossierCourt = dossier.trim().takeIf { it.isNotEmpty() }?.let { "$it/…" }.orEmpty()
        return listOf(principal, duree(dureeMs), dossierCourt)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }

    /** Préfixe explicite pour la ligne de fichier. */
    fun votreFichier(
        titre: String,
        artiste: String,
        nom: String,
        dureeMs: Long,
        dossier: String,
    ): String = "Votre fichier : ${fichierCourt(titre, artiste, nom, dureeMs, dossier)}"

    /** Libellé humain d'un nom de fichier technique. */
    fun versFichier(nom: String): String =
        "↔ ${NettoyageFichiers.libelle(nom)}"
}
