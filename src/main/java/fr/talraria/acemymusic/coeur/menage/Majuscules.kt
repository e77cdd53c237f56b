/*
 * Finds tracks whose title, album or artist is written entirely in capitals and proposes a
 * title-cased value for each, producing at most one finding per track. All changed fields of a
 * track are gathered into one map that feeds both the shown detail and the correction.
 */
package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag

/** Chaînes entièrement EN MAJUSCULES → Title Case. */
object Majuscules : Detecteur {
    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        // Les artistes dont la clé est en double (variantes) ne sont pas recasés ici.
        val cles = VariantesArtiste.clesEnDouble(fiches)
        val constats = mutableListOf<Constat>()
        for (m in fiches) {
            val champs = mutableMapOf<ChampTag, String>()
            if (ReglesCommunes.enMajuscules(m.fiche.titre)) champs[ChampTag.TITRE] = ReglesCommunes.casseTitre(m.fiche.titre, true)
            if (ReglesCommunes.enMajuscules(m.fiche.album)) champs[ChampTag.ALBUM] = ReglesCommunes.casseTitre(m.fiche.album, true)
            // The artist is recased only if its key is absent from the duplicate set computed
            // above.
            if (ReglesCommunes.enMajuscules(m.fiche.artiste) && ReglesCommunes.cleArtiste(m.fiche.artiste) !in cles)
                champs[ChampTag.ARTISTE] = ReglesCommunes.casseTitre(m.fiche.artiste)
            // A track with no all-caps field yields no finding.
            if (champs.isEmpty()) continue
            // The correction is attached only when the track's tags are writable; otherwise
            // `corrections` is an empty list.
            constats += Constat(
                type = TypeMenage.MAJUSCULES,
                titre = m.fiche.titre.ifBlank { m.fiche.nom },
                detail = champs.entries.joinToString(" · ") { (c, v) -> "${valeur(m, c)} → $v" },
                ids = listOf(m.id),
                corrections = listOfNotNull(if (m.tagsEcrivables) tags(m, champs) else null),
            )
        }
        return constats
    }
}
