package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.Nommage
import fr.talraria.acemymusic.coeur.RangementCorrection

/**
 * Rangement : repérer les sons rangés sous une ancienne racine qui relèvent
 * de la racine `Music/acemymusic`, et proposer de les y déplacer, regroupés
 * par dossier de destination.
 *
 * Le calcul des déplacements est délégué à [NomsNonConformes]. Les sons de
 * l'ancienne racine pour lesquels aucun déplacement n'est proposé sont
 * signalés comme [LAISSE], avec la raison (dossier non écrivable, tags
 * insuffisants, même son déjà dans la nouvelle racine).
 */
class MigrationRangee(
    /** Identifications transmises à [NomsNonConformes]. */
    private val identifications: Map<Long, Pair<String, String>> = emptyMap(),
) : Detecteur {

    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        val anciens = fiches.filter { dansAncienneRacine(it.dossier) }
        if (anciens.isEmpty()) return emptyList()

        // Seules les propositions ne portant que sur des sons de l'ancienne
        // racine sont retenues ; les autres sons de l'ancienne racine restent en place.
        val nonConformes = NomsNonConformes(identifications, "Music/acemymusic")
            .detecter(fiches.filter {
                // Files already under the new root are passed in too, but any proposal that
                // includes one of them is dropped just below.
                dansAncienneRacine(it.dossier) || dansNouvelleRacine(it.dossier)
            })
        val propositions = nonConformes
            .filter { c -> c.ids.all { id -> anciens.any { f -> f.id == id } } }
        val idsProposes = propositions
            .flatMap { it.ids }
            .toSet()

        // Each old-root file left out of every kept proposal gets its own LAISSE entry with the
        // reason.
        return regrouperParDestination(propositions) +
            anciens.filter { it.id !in idsProposes }.map { laisse(it, fiches) }
    }

    companion object {
        const val A_DEPLACER = "à déplacer"
        const val LAISSE = "laissé en place"

        fun dansAncienneRacine(dossier: String) = Nommage.ANCIENS_DOSSIERS.any { ancien ->
            RangementCorrection.dansBibliotheque(dossier, ancien)
        }

        fun dansNouvelleRacine(dossier: String) =
            RangementCorrection.dansBibliotheque(dossier, "Music/acemymusic")

        /** Nombre de fichiers proposés au déplacement. */
        fun aDeplacer(constats: List<Constat>) =
            constats.filter { it.sorte == A_DEPLACER }.sumOf { it.ids.size }

        /**
         * Each proposal's first correction must be a Correction.Nom, or destination() and
         * corrections.first() throw.
         */
        internal fun regrouperParDestination(propositions: List<Constat>): List<Constat> =
            propositions.groupBy { destination(it) }.map { (destination, lot) ->
                val corrections = lot.flatMap { c ->
                    c.corrections.filterIsInstance<Correction.Nom>()
                }
                Constat(
                    TypeMenage.MIGRATION,
                    titre = destination.removePrefix("Music/acemymusic/"),
                    detail = "${corrections.size} fichier${if (corrections.size > 1) "s" else ""} · " +
                        "${corrections.first().dossierAvant}/${corrections.first().nomAvant} → " +
                        "$destination/${corrections.first().nomApres}" +
                        (if (corrections.size > 1) " …" else ""),
                    ids = lot.flatMap { it.ids },
                    corrections = corrections,
                    sorte = A_DEPLACER,
                )
            }.sortedBy { it.titre.lowercase() }

        private fun destination(c: Constat) =
            (c.corrections.first() as Correction.Nom).dossierApres

        /**
         * The first matching branch wins, so an unwritable folder hides missing tags.
         */
        internal fun raison(f: FicheMenage, fiches: List<FicheMenage>) = when {
            !f.ecrivable ->
                "dossier suivi ou Android trop ancien : l'appli ne peut ni le renommer ni le déplacer"
            f.fiche.artiste.isBlank() || f.fiche.titre.isBlank() ->
                "tags insuffisants (artiste ou titre manquant) : corrigez d'abord les tags"
            fiches.any { autre -> autre.id != f.id &&
                dansNouvelleRacine(autre.dossier) &&
                autre.cleAudio != null && autre.cleAudio == f.cleAudio } ->
                "même son déjà dans la nouvelle racine (Ménage › Doublons)"
            else -> "rien à changer ou même enregistrement déjà rangé (Ménage › Doublons)"
        }

        private fun laisse(f: FicheMenage, fiches: List<FicheMenage>) = Constat(
            TypeMenage.MIGRATION,
            titre = f.fiche.nom,
            detail = "${f.chemin} · ${raison(f, fiches)}",
            ids = listOf(f.id),
            sorte = LAISSE,
        )
    }
}
