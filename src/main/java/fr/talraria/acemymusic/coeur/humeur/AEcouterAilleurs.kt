package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.OuvrirAvec

/**
 * "À écouter ailleurs" - les titres absents de la bibliothèque que l'humeur
 * réclame. PURE : reçoit les candidats, rend la liste.
 */
object AEcouterAilleurs {

    /** Nombre maximal de titres rendus. */
    const val MAX = 50

    /** Les paquets NewPipe reconnus. */
    val PAQUETS_NEWPIPE = setOf("org.schabi.newpipe", "org.polymorphicshade.newpipe")

    /**
     * Filtre les candidats selon les critères de l'humeur, les titres aimés
     * en tête. Sans le moindre critère, rien.
     */
    fun pour(h: Humeur, candidats: List<TitreAbsent>, maintenantS: Long): List<TitreAbsent> {
        val c = h.criteres
        // With no criterion, the answer is empty rather than every candidate.
        if (c.theme.isEmpty() && c.genresInclus.isEmpty() && c.decennies.isEmpty() &&
            c.bpmMin == null && c.bpmMax == null) return emptyList()
        // Les titres aimés d'abord, un seul titre par clé
        val classes = candidats.sortedByDescending { it.aime }.distinctBy { it.cle }
        // L'identifiant de chaque fiche est l'index du titre dans `classes`
        val fiches = classes.mapIndexed { i, t ->
            FicheHumeur(
                id = i.toLong(), artiste = t.artiste, titre = t.titre, album = t.album,
                annee = t.annee, genres = t.genres, ajouteLe = maintenantS,
                aime = t.aime,
            )
        }
        // The sort is stable and distinctBy keeps the first match, so a liked copy beats an
        // unliked one with the same key. Fiche ids are indices, so toInt maps them back.
        val retenus = SelectionHumeur.correspondent(h, fiches, maintenantS)
            .map { it.id.toInt() }
            .toSet()
        // This keeps the liked-first order of `classes`, not the order the selection returns. MAX
        // is applied only after filtering.
        return classes.filterIndexed { i, _ -> i in retenus }
            .take(MAX)
    }

    /** La phrase d'accroche : "12 titres à écouter ailleurs". */
    fun phrase(n: Int, h: Humeur): String {
        val decennies = h.criteres.decennies
        // The decade wording is used only when exactly one decade is chosen. With n of 0 or 1 the
        // word stays singular.
        if (decennies.size != 1) return "$n titre${if (n > 1) "s" else ""} à écouter ailleurs"
        val nom = SelectionHumeur.nomDecennie(decennies.first())
        return "$n titre${if (n > 1) "s" else ""} des $nom à écouter ailleurs"
    }

    /**
     * Vrai si l'ouverture se fait dans NewPipe : application fixée, ou
     * dernière application utilisée.
     */
    fun newPipeChoisi(avec: OuvrirAvec, appliFixe: String?, derniere: String?): Boolean {
        // Any other mode, or no known package, never counts as NewPipe.
        val appli = when (avec) {
            OuvrirAvec.APPLI -> appliFixe
            OuvrirAvec.DERNIERE -> derniere
            else -> null
        } ?: return false
        return appli in PAQUETS_NEWPIPE
    }
}
