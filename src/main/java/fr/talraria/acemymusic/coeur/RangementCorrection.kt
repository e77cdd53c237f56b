package fr.talraria.acemymusic.coeur

import fr.talraria.acemymusic.coeur.menage.Operation

/**
 * La logique pure de « corriger les tags » d'un morceau : quoi écrire dans le
 * fichier, sous quel nom, dans quel dossier, et le message de résultat.
 *
 * S'y ajoute l'annulation de cette opération ([annulable], [derniereCorrection],
 * [annulation]) : quelles opérations se défont, et quand ce n'est plus possible.
 */
object RangementCorrection {

    /** L'opération s'inscrit dans l'historique sous cette source. */
    const val SOURCE = "corriger les tags"

    /** Raison quand même les artistes n'identifient pas un dossier. */
    const val RAISON_ARTISTE = "sans artiste dans les tags : pas de dossier Artiste"

    /** Un morceau déjà présent : son id, son dossier et son nom. */
    data class Existant(val id: Long, val dossier: String, val nom: String)

    /** Le choix de l'utilisateur quand le nom voulu est déjà pris dans le dossier cible. */
    enum class ChoixConflit { GARDER_LES_DEUX, REMPLACER }

    /**
     * Ce que la correction fera : écrire les tags ([tags]), renommer
     * ([nomAvant] vers [nomApres]) et déplacer ([dossierAvant] vers [dossierApres]).
     * [corrigeALaCorbeille] : le morceau corrigé est moins bon que l'existant ; il
     * part seul à la corbeille, sans aucune écriture.
     */
    data class Plan(
        val tags: Boolean,
        val nomAvant: String,
        val dossierAvant: String,
        val nomApres: String,
        val dossierApres: String,
        /** L'id du morceau mis à la corbeille. */
        val corbeille: Long? = null,
        /** Seul le morceau corrigé part à la corbeille, rien d'autre ne change. */
        val corrigeALaCorbeille: Boolean = false
    ) {
        /** Le nom change, casse comprise. */
        val renomme: Boolean get() = !corrigeALaCorbeille && nomApres != nomAvant

        /** Le dossier change, à la casse près. */
        val deplace: Boolean
            get() = !corrigeALaCorbeille && !RangementLot.dossierPropre(dossierApres)
                .equals(RangementLot.dossierPropre(dossierAvant), ignoreCase = true)

        /** Les étapes à jouer, dans l'ordre, d'après ce qui doit réellement changer. */
        val etapes: List<Etape>
            get() = if (corrigeALaCorbeille) listOf(Etape.CORBEILLE) else listOfNotNull(
                Etape.CORBEILLE.takeIf { corbeille != null },
                Etape.TAGS.takeIf { tags },
                Etape.NOM.takeIf { renomme },
                Etape.DOSSIER.takeIf { deplace }
            )

        /** Les étapes à défaire, dans l'ordre inverse de [etapes], la corbeille en dernier. */
        val annulation: List<Etape>
            get() {
                // CORBEILLE can only come first in etapes, so reversing already puts it last; the
                // split keeps it last whatever else is undone. For example, [CORBEILLE, TAGS, NOM]
                // gives [NOM, TAGS, CORBEILLE]. The trashed occupant is restored only after the
                // corrected track has left the name that occupant freed.
                val inverse = etapes.reversed()
                return inverse.filter { it != Etape.CORBEILLE } + inverse.filter { it == Etape.CORBEILLE }
            }
    }

    /**
     * Une étape de [Plan], dans l'ordre du jeu : mise à la corbeille, écriture des
     * tags, renommage, déplacement.
     */
    enum class Etape { CORBEILLE, TAGS, NOM, DOSSIER }

    /**
     * Le plan prêt ([Pret], avec un [Distinct] quand l'occupant du nom voulu a été
     * jugé distinct), ou [Conflit] si le nom voulu est pris et que l'utilisateur n'a
     * encore rien choisi.
     */
    sealed interface Issue {
        data class Pret(val plan: Plan, val distinct: Distinct? = null) : Issue
        data class Conflit(
            val existant: Existant,
            val nomLibre: String,
            /** La nature du conflit donnée par [ConflitsNoms], s'il y en a une. */
            val nature: String? = null
        ) : Issue
    }

    /** L'[existant] occupait le nom [voulu] mais a été jugé distinct, pour la [raison] donnée. */
    data class Distinct(val existant: Existant, val voulu: String, val raison: String)

    /** Le dossier de rangement possible, ou la raison pour laquelle il ne l'est pas. */
    data class Case(val dossier: String?, val raison: String?) {
        /**
         * A folder that still comes with a reason does not count as possible.
         */
        val possible: Boolean get() = dossier != null && raison == null
    }

    /** L'autre morceau qui porte déjà ce nom dans ce dossier. Insensible à la casse. */
    fun conflit(
        id: Long, nom: String, dossier: String,
        existants: Collection<Existant>
    ): Existant? {
        val cible = RangementLot.dossierPropre(dossier)
        return existants.firstOrNull {
            // Excluding its own id keeps a track from conflicting with itself when only the case
            // of its name changes.
            it.id != id && it.nom.equals(nom, ignoreCase = true) &&
                RangementLot.dossierPropre(it.dossier).equals(cible, ignoreCase = true)
        }
    }

    /** Le premier nom de libre dans ce dossier, à partir du nom voulu. */
    fun nomLibre(
        id: Long, voulu: String, dossier: String,
        existants: Collection<Existant>
    ): String {
        // Each attempt numbers voulu itself, starting at 2, never the previous attempt; voulu
        // comes back unchanged when it is already free.
        var n = 2
        var nom = voulu
        while (conflit(id, nom, dossier, existants) != null) nom = RangementLot.avecNumero(voulu, n++)
        return nom
    }

    /**
     * Résout le choix de l'utilisateur au conflit : sans choix, l'occupant est
     * montré ; avec [ChoixConflit.REMPLACER], le meilleur des deux reste et l'autre
     * part à la corbeille ; avec [ChoixConflit.GARDER_LES_DEUX], les deux fichiers
     * coexistent, le corrigé sous un nom libre dans le dossier voulu. Un dossier
     * voulu identique à l'actuel (à la casse près) ne déplace rien.
     *
     * [fiche] : la fiche du morceau corrigé, comparée à celles des occupants
     * ([ficheDe]) ; quand la comparaison les juge distincts, la correction avance
     * sans choix sous le nom qu'elle donne.
     */
    fun planifier(
        id: Long,
        tags: Boolean,
        nomAvant: String,
        dossierAvant: String,
        nomVoulu: String,
        dossierVoulu: String?,
        existants: Collection<Existant>,
        choix: ChoixConflit?,
        fiche: ConflitsNoms.Fiche? = null,
        ficheDe: (Existant) -> ConflitsNoms.Fiche = { ConflitsNoms.Fiche(it.nom, empreinteImpossible = true) },
        /** Vrai quand le morceau corrigé vaut mieux que l'occupant. */
        correctionMeilleure: (Existant) -> Boolean
    ): Issue {
        val avant = RangementLot.dossierPropre(dossierAvant)
        // Without a target folder, or with the same folder up to case, the target is avant itself:
        // the plan keeps avant on both sides, so deplace is false, and the conflict lookup runs there.
        val voulu = dossierVoulu?.let { RangementLot.dossierPropre(it) }
            ?.takeUnless { it.equals(avant, ignoreCase = true) } ?: avant
        // A track that stays in place under its own name, up to case, takes no other track's name.
        val occupant = conflit(id, nomVoulu, voulu, existants)
            ?.takeUnless { voulu == avant && nomVoulu.equals(nomAvant, ignoreCase = true) }
            ?: return Issue.Pret(Plan(tags, nomAvant, avant, nomVoulu, voulu))
        // Collision sur le nom de la cible : d'abord la comparaison des fiches.
        var nature: String? = null
        // The wanted name and its candidates are lowercased into a set, so finding homonyms
        // ignores case, as conflit does.
        if (fiche != null) {
            val candidats = (listOf(nomVoulu) + ConflitsNoms.candidats(nomVoulu, fiche)
                .map { it.second }).map { it.lowercase() }.toHashSet()
            val homonymes = existants.filter {
                it.id != id && it.nom.lowercase() in candidats &&
                    RangementLot.dossierPropre(it.dossier).equals(voulu, ignoreCase = true)
            }
            // associate keeps the last fiche when two homonyms share the same name.
            val resultat = ConflitsNoms.resoudre(nomVoulu, fiche,
                homonymes.associate { it.nom to ficheDe(it) })
            // Only these two outcomes proceed without a choice, under the name the comparison
            // gave; any other outcome falls through to the choice.
            if (resultat.issue == "distinct" || resultat.issue == "libre") {
                return Issue.Pret(
                    Plan(tags, nomAvant, avant, resultat.nom, voulu),
                    Distinct(occupant, nomVoulu, resultat.raison ?: "numero")
                )
            }
            nature = resultat.nature // sinon on demandera
        }
        return when (choix) {
            // Without a choice, the user is shown the occupant along with a free name to suggest.
            null -> Issue.Conflit(occupant, nomLibre(id, nomVoulu, voulu, existants), nature)
            ChoixConflit.GARDER_LES_DEUX ->
                Issue.Pret(Plan(tags, nomAvant, avant, nomLibre(id, nomVoulu, voulu, existants), voulu))
            ChoixConflit.REMPLACER ->
                if (correctionMeilleure(occupant)) {
                    // L'occupant part d'abord à la corbeille et libère le nom voulu.
                    Issue.Pret(Plan(tags, nomAvant, avant, nomVoulu, voulu, corbeille = occupant.id))
                } else {
                    // Le morceau corrigé est moins bon : il part à la corbeille,
                    // ses tags restent intacts et l'occupant est conservé.
                    Issue.Pret(Plan(false, nomAvant, avant, nomAvant, avant, id, true))
                }
        }
    }

    /** Le dossier où ranger d'après les tags finaux, sauf en lecture seule. */
    fun case(
        finals: ChampsTags, tagsSeuls: Boolean, lectureSeule: String?,
        cible: String = "Music/acemymusic"
    ): Case = when {
        // Read-only takes precedence over the tags: its text becomes the reason, and no folder is
        // computed.
        lectureSeule != null -> Case(null, lectureSeule)
        else -> RangementLot.dossierPour(cible, finals, tagsSeuls)
            ?.let { Case(it, null) } ?: Case(null, RAISON_ARTISTE)
    }

    /** Le dossier propre, suivi d'une barre. */
    fun chemin(dossier: String): String = RangementLot.dossierPropre(dossier) + "/"

    /** Le dossier est [cible] ou se trouve dessous, à la casse près. */
    fun dansBibliotheque(dossier: String, cible: String = "Music/acemymusic"): Boolean {
        val net = RangementLot.dossierPropre(dossier)
        val c = RangementLot.dossierPropre(cible)
        // Requiring "/" after the prefix keeps a sibling folder such as "Music/acemymusicX" from
        // counting as inside the library.
        return net.equals(c, ignoreCase = true) || net.startsWith("$c/", ignoreCase = true)
    }

    /** Le dossier est hors de [cible]. */
    fun parDefaut(dossier: String, cible: String = "Music/acemymusic"): Boolean =
        !dansBibliotheque(dossier, cible)

    /** Le dossier sans le préfixe [cible], pour qu'il reste lisible. */
    fun court(dossier: String, cible: String = "Music/acemymusic"): String {
        val net = RangementLot.dossierPropre(dossier)
        val c = RangementLot.dossierPropre(cible)
        // If the folder cleans to "Music/acemymusic/A/B", the result is "A/B"; the target folder
        // itself, having no slash after it, comes back whole.
        return if (net.startsWith("$c/", ignoreCase = true)) net.substring(c.length + 1) else net
    }

    /**
     * Le message de résultat. Chaque étape de l'opération apparaît dans sa part :
     * [tags], le [renommeEn], le [rangeDans], la [corbeille] du morceau moins bon,
     * et les dossiers [vides].
     */
    fun message(
        tags: Boolean, renommeEn: String?, rangeDans: String?, corbeille: String? = null,
        cible: String = "Music/acemymusic", vides: List<String> = emptyList()
    ): String {
        val parties = listOfNotNull(
            "Tags écrits".takeIf { tags },
            renommeEn?.let { "renommé en « $it »" },
            rangeDans?.let { "rangé dans « ${court(it, cible)} »" },
            corbeille?.let { "« $it » (moins bon) mis à la corbeille" },
            DossiersVides.message(vides)
        )
        // Every part is missing: no tags, no rename, no move, no trash, and no empty folders to
        // report.
        if (parties.isEmpty()) return "Rien n'a changé."
        val message = parties.joinToString(", ")
        // Only "Tags écrits" starts with a capital, so without tags the first part needs one, e.g.
        // "Renommé en « X », rangé dans « A »."
        return message.replaceFirstChar { it.uppercase() } + "."
    }

    /**
     * Les opérations de la dernière série où [id] a été corrigé : les siennes, plus
     * les mises à la corbeille de la même correction.
     */
    fun derniereCorrection(journal: List<Operation>, id: Long): List<Operation> {
        // The most recent series in which id had a write or an operation from SOURCE; with none,
        // there is nothing to undo.
        val derniere = journal
            .filter { it.id == id && (it.ecriture || it.sources == SOURCE) }
            .maxOfOrNull { it.serie } ?: return emptyList()
        // The trashing of the occupant carries the occupant's id, not id, so it is taken by its
        // nature and source within the same series.
        return journal.filter { it.serie == derniere && (it.id == id || (it.nature == "corbeille" && it.sources == SOURCE)) }
    }

    /** Ce qu'il y a à défaire depuis [ops], rangé par nature. */
    data class Annulation(
        val noms: List<Operation>,
        val ecritures: List<Operation>,
        val corbeille: List<Operation>
    )

    /** Les renommages et les écritures en ordre inversé, la corbeille dans l'ordre. */
    fun annulation(ops: List<Operation>): Annulation = Annulation(
        ops.filter { it.nature == "nom" }.reversed(),
        ops.filter { it.ecriture }.reversed(),
        ops.filter { it.nature == "corbeille" }
    )

    /**
     * Si l'opération a écrit des tags, la dernière écriture décide d'après
     * [empreinteActuelle]. Sinon, le dernier renommage doit aboutir sur [nomActuel]
     * dans [dossierActuel]. Sans l'un ni l'autre, une mise à la corbeille suffit.
     */
    fun annulable(ops: List<Operation>, nomActuel: String, dossierActuel: String, empreinteActuelle: String?): Boolean {
        // The first entry of each reversed list is the most recent one, and a write takes
        // precedence over a rename.
        val a = annulation(ops)
        val e = a.ecritures.firstOrNull()
        if (e != null) return JournalEcritures.annulable(e.versEcriture(), empreinteActuelle)
        val n = a.noms.firstOrNull()
        // With neither a write nor a rename, only a trashing makes the operation undoable; an
        // empty ops gives false.
        if (n == null) return a.corbeille.isNotEmpty()
        // If the name or folder no longer matches the end of the last rename, the file has moved
        // since, and undoing is refused.
        return n.nomApres.equals(nomActuel, ignoreCase = true) &&
            RangementLot.dossierPropre(n.dossierApres).equals(RangementLot.dossierPropre(dossierActuel), ignoreCase = true)
    }

}
