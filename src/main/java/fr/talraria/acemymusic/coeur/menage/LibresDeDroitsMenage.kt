/*
 * Each fiche is checked against the LibresDeDroits table using its tags, file name and folder.
 * Only proposed changes to artist, title or genre are kept. A fiche with such changes yields one
 * LIBRES constat listing them, and gets a correction only when its metadata are writable.
 */
package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.LibresDeDroits

/**
 * Les morceaux libres de droits : la table [LibresDeDroits] redresse artiste, titre et
 * genre à partir des tags, du nom de fichier et du dossier.
 */
object LibresDeDroitsMenage : Detecteur {

    // Champs redressés : artiste, titre, genre.
    private val CHAMPS = setOf(ChampTag.ARTISTE, ChampTag.TITRE, ChampTag.GENRE)

    override fun detecter(fiches: List<FicheMenage>): List<Constat> = buildList {
        for (m in fiches) {
            val titre = m.fiche.titre
            val artiste = m.fiche.artiste
            val album = m.fiche.album
            // A null genre or album artist is passed on as an empty string.
            val genre = m.genre.orEmpty()
            val artisteAlbum = m.artisteAlbum.orEmpty()

            val tags = LibresDeDroits.Tags(titre, artiste, artisteAlbum, album, genre)
            // Fiches that the table does not judge libre are skipped before any changes are
            // computed.
            if (!LibresDeDroits.detecter(tags, m.fiche.nom, dossier = m.dossier).libre) continue
            val changements = LibresDeDroits.changements(
                tags, nom = m.fiche.nom, dossier = m.dossier,
            ).filterKeys { it in CHAMPS }
            // A libre track that needs no change to artist, title or genre gets no constat.
            if (changements.isEmpty()) continue

            // The detail reads like "— → X" when a field was empty. With tagsEcrivables false, the
            // correction list stays empty.
            add(
                Constat(
                    type = TypeMenage.LIBRES,
                    titre = titre.ifBlank { m.fiche.nom },
                    detail = changements.entries.joinToString(" · ") { (champ, vers) ->
                        val de = valeur(m, champ) ?: "—"
                        "$de → $vers"
                    },
                    ids = listOf(m.id),
                    corrections = listOfNotNull(
                        m.takeIf { it.tagsEcrivables }?.let { tags(it, changements) },
                    ),
                ),
            )
        }
    }
}
