/*
 * Finds records whose title holds guest artists and moves those guests into the artist field,
 * proposing a single title-and-artist tag correction only when the tags are writable.
 */
package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag

/** Invités (feat.) placés dans le titre au lieu de l'artiste. */
object FeatMalPlace : Detecteur {
    override fun detecter(fiches: List<FicheMenage>): List<Constat> = fiches.mapNotNull { f ->
        val (titreProp, invitesTitre) = ReglesCommunes.invites(f.fiche.titre)
        // Skips a record when its title has no guests, or when there is no artist to attach them
        // to.
        if (invitesTitre == null || f.fiche.artiste.isBlank()) return@mapNotNull null
        val (artPropre, invitesArt) = ReglesCommunes.invites(f.fiche.artiste)
        // Keeps the artist unchanged when its own guest text already contains the title's guests
        // (ignoring case); otherwise puts both guest texts, joined by a comma, after " feat. "
        // following the cleaned artist.
        val art = if (invitesArt != null && invitesArt.contains(invitesTitre, ignoreCase = true))
            f.fiche.artiste
        else
            artPropre + " feat. " + listOfNotNull(invitesArt, invitesTitre).joinToString(", ")
        Constat(
            type = TypeMenage.FEAT,
            titre = titreProp,
            detail = f.fiche.titre + " → " + titreProp + " · artiste : " + art,
            ids = listOf(f.id),
            corrections = if (f.tagsEcrivables)
                listOfNotNull(tags(f, mapOf(ChampTag.TITRE to titreProp, ChampTag.ARTISTE to art)))
            else emptyList(),
        )
    }
}
