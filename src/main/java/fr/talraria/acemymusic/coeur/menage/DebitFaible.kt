/*
 * Keeps the tracks whose format and bitrate ReglesCommunes.debitFaible flags, orders them by
 * rising bitrate, and turns each into a one-track Constat.
 */
package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.Qualite

/** Qualité au sens strict : débit trop bas pour être acceptable. */
object DebitFaible : Detecteur {
    /**
     * These Constat carry no corrections, so their coche defaults to false; the title falls back
     * to the file name when the second part of identite is blank.
     */
    override fun detecter(fiches: List<FicheMenage>): List<Constat> =
        fiches.filter { ReglesCommunes.debitFaible(it.fiche.format, it.fiche.debitKbps) }
            .sortedBy { it.fiche.debitKbps }
            .map { f ->
                Constat(
                    TypeMenage.DEBIT_FAIBLE,
                    f.fiche.identite.second.ifBlank { f.fiche.nom },
                    "${Qualite.badge(f.fiche.format, f.fiche.debitKbps)} kb/s · ${f.chemin}",
                    listOf(f.id))
            }
}
