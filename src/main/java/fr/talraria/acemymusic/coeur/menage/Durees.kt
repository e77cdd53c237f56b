package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.Doublons
import fr.talraria.acemymusic.coeur.duree.CasDuree
import fr.talraria.acemymusic.coeur.duree.MesureDuree
import fr.talraria.acemymusic.coeur.duree.RegleDuree
import fr.talraria.acemymusic.coeur.duree.ReparationDuree
import kotlin.math.abs

/**
 * Constats du module Durée, à partir des [mesures] calculées en amont, des [remplacements]
 * et des fichiers écartés ([ignores]). Sans mesure pour un fichier, seul le doute de taille
 * ([RegleDuree.doute]) produit un constat « à vérifier ».
 */
class Durees(
    private val mesures: Map<Long, MesureDuree>,
    private val ignores: Set<Long> = emptySet(),
    private val remplacements: List<RemplacementDuree> = emptyList(),
) : Detecteur {

    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        val parId = fiches.associateBy { it.id }
        val remplaces = mutableListOf<Constat>()

        // Remplacements : un nouveau fichier de la même chanson, non incomplet, est arrivé
        // depuis ; l'ancien est proposé à la corbeille.
        for (rempl in remplacements) {
            // If the old file is no longer among the fiches, the replacement is skipped.
            val ancien = parId[rempl.ancien] ?: continue
            // The newer file must differ from the old one, be seen no earlier than 60 before the
            // replacement's le, share its duplicate key, and not be measured INCOMPLET. A file
            // with no measure qualifies.
            val nouveau = fiches.firstOrNull { f ->
                f.id != rempl.ancien && f.vu >= rempl.le - 60 &&
                    Doublons.cle(f.fiche) == rempl.cle &&
                    mesures[f.id]?.cas != CasDuree.INCOMPLET
            } ?: continue
            remplaces += Constat(
                type = TypeMenage.DUREES,
                titre = ancien.fiche.nom,
                detail = "Nouveau fichier arrivé : ${nouveau.fiche.nom}. L'ancien, " +
                    "incomplet, peut aller à la corbeille. · ${ancien.chemin}",
                ids = listOf(ancien.id),
                corrections = if (ancien.ecrivable)
                    listOf(Correction.Corbeille(ancien.id, ancien.fiche.nom, ancien.dossier,
                        "remplacé par ${nouveau.fiche.nom}"))
                else emptyList(),
                sorte = REMPLACE,
            )
        }

        // Les fichiers d'un remplacement déjà signalé ne reçoivent pas d'autre constat.
        val dansRemplacement = remplaces.flatMap { it.ids }.toSet()
        // Ignored files and files already proposed as replaced get no duration finding.
        val restants = fiches.filter { it.id !in ignores && it.id !in dansRemplacement }
        val resultats = mutableListOf<Constat>()

        for (fiche in restants) {
            val mesure = mesures[fiche.id]
            // A measured case takes priority. With no measure, A_VERIFIER applies only when a
            // positive displayed duration fails the size check. A measure whose cas is null skips
            // the file.
            val cas = mesure?.cas
                ?: if (mesure == null && fiche.fiche.dureeMs > 0L &&
                    RegleDuree.doute(fiche.fiche.format, fiche.fiche.taille,
                        fiche.fiche.dureeMs, fiche.fiche.debitKbps)
                ) CasDuree.A_VERIFIER else null
                ?: continue
            val ecart = mesure?.let { ecartDuree(it) }
                ?: "durée affichée ${minutes(fiche.fiche.dureeMs)}, taille inhabituelle pour le débit"
            val correction = ReparationDuree.de(mesure?.reparation)
            resultats += Constat(
                type = TypeMenage.DUREES,
                titre = fiche.fiche.nom,
                detail = "$ecart · ${fiche.chemin}",
                ids = listOf(fiche.id),
                corrections = buildList {
                    // Seule une en-tête fausse se corrige, si une réparation est connue et le
                    // fichier écrivable.
                    if (cas == CasDuree.ENTETE_FAUSSE && correction != null && fiche.ecrivable)
                        // The !! holds because ENTETE_FAUSSE can only come from a measure. A
                        // missing real duration is passed as 0.
                        add(Correction.Duree(fiche.id, correction.code,
                            mesure!!.annonceMs, mesure.reelleMs ?: 0L))
                },
                sorte = cas.court,
            )
        }
        // Les remplacements d'abord, puis les cas dans l'ordre de [CasDuree].
        return remplaces + resultats.sortedBy { c -> CasDuree.entries.indexOfFirst { it.court == c.sorte } }
    }

    companion object {
        const val REMPLACE = "remplacé"

        /** Le cas dont le libellé court est la sorte du constat ; null s'il n'y en a pas. */
        fun cas(c: Constat): CasDuree? = CasDuree.entries.firstOrNull { it.court == c.sorte }
    }
}

/**
 * Truncates to whole seconds. 185000 ms gives "3:05", and 3725000 ms gives "1:02:05".
 */
fun minutes(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Les trois mesures comparées, pour le constat. La durée de l'en-tête n'est citée que si elle
 * s'écarte de l'affichée au-delà de la tolérance.
 */
fun ecartDuree(m: MesureDuree): String {
    // A zero or negative announced duration counts as none displayed.
    val affichee = m.annonceMs.takeIf { it > 0 }
    val deuxieme = affichee?.let { "affichée ${minutes(it)}" } ?: "aucune durée affichée"
    // The tolerance is computed from the header duration itself. The comparison is against
    // annonceMs, even when that is 0.
    val entete = m.enteteMs?.takeIf { it > 0 && abs(it - m.annonceMs) > RegleDuree.tolerance(it) }
        ?.let { "annoncée par le fichier ${minutes(it)}" }
    val reelle = m.reelleMs?.takeIf { it > 0 }?.let { "son présent ${minutes(it)}" }
    return listOfNotNull(deuxieme, entete, reelle).joinToString(" · ")
}
