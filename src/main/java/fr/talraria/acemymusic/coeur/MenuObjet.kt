package fr.talraria.acemymusic.coeur

/**
 * Menu contextuel d'un titre ou d'un fichier : les entrées se déduisent d'un objet léger
 * ([Objet]) et sont groupées en sections ([Groupe]).
 */
object MenuObjet {
    /** Ce dont on décide — assez pour déduire les entrées, pas plus. */
    data class Objet(
        val titre: Boolean,
        val fichier: Boolean,
        /** Fichier proposé pour le titre, pas encore associé. */
        val propose: Boolean = false,
        /** Titre à obtenir — « ↓ Obtenir » en tête. */
        val aObtenir: Boolean = false,
        /** Titre relevé — « Titre technique… » y est proposé. */
        val releve: Boolean = false,
        /** « Ouvrir le morceau ↗ » sur un titre ; par défaut, tout titre. */
        val ouvrable: Boolean = titre,
        /** Fichier à identifier : « Ignorer » y est proposé même sans titre. */
        val aIdentifier: Boolean = false,
        /** La dernière correction de tags peut être annulée. */
        val annulable: Boolean = false,
        /** « Envoyer à Lidarr » sur un titre à obtenir. */
        val lidarr: Boolean = false,
        /** « Pas pour cette humeur » sur le titre ou le fichier. */
        val humeur: Boolean = false,
        /** « Retirer » : l'écran d'origine sait retirer le fichier de sa vue. */
        val retirer: Boolean = false,
    ) {
        /**
         * FICHIER leaves ouvrable at its default, which equals titre, so a lone file never offers
         * "Ouvrir le morceau".
         */
        companion object {
            /** Un fichier seul, sans titre. */
            val FICHIER = Objet(titre = false, fichier = true)
            /** Un titre de liste, d'après son état. */
            fun titre(
                e: EtatTitre, releve: Boolean, lidarr: Boolean = false,
            ): Objet = Objet(
                titre = true,
                fichier = e.fichierPresent != null,
                propose = e is EtatTitre.AAssocier,
                aObtenir = e == EtatTitre.AObtenir, releve = releve, lidarr = lidarr,
            )
        }
    }

    /** Les sections, dans l'ordre du menu, et leur intitulé en-tête. */
    enum class Groupe(val libelle: String) {
        /**
         * Declaration order sets the section order in groupes(). ECOUTER and SUPPRIMER have empty
         * labels, so those sections get no heading.
         */
        ECOUTER(""), VOIR("Voir"), FICHIER("Fichier"),
        CLASSER("Classer"), SUPPRIMER(""),
    }

    /**
     * Les entrées possibles, dans l'ordre du menu ; [lot] trie sur cet ordre.
     */
    enum class Entree(
        val groupe: Groupe,
        val libelle: String,
        val tag: String,
    ) {
        // ─── Écouter ───
        ECOUTER(Groupe.ECOUTER, "▶ Écouter", "menu-ecouter"),
        ECOUTER_PROPOSE(Groupe.ECOUTER, "▶ Écouter le fichier proposé", "menu-ecouter-propose"),
        LIRE_ENSUITE(Groupe.ECOUTER, "Lire ensuite", "menu-lire-ensuite"),
        AJOUTER_FILE(Groupe.ECOUTER, "Ajouter à la file", "menu-ajouter-file"),
        MIX_A_PARTIR(Groupe.ECOUTER, "Mon mix à partir de ce titre", "menu-mix-a-partir"),
        OBTENIR(Groupe.ECOUTER, "↓ Obtenir", "menu-obtenir"),
        LIDARR(Groupe.ECOUTER, "Envoyer à Lidarr", "menu-lidarr"),
        AUTRES_VERSIONS(Groupe.VOIR, "Autres versions…", "menu-autres-versions"),
        INFORMATIONS(Groupe.VOIR, "Informations", "menu-informations"),
        POCHETTE(Groupe.VOIR, "Pochette…", "menu-pochette"),
        APPARTENANCE(Groupe.VOIR, "À qui appartient cette empreinte…", "menu-appartenance"),
        OUVRIR_MORCEAU(Groupe.VOIR, "Ouvrir le morceau ↗", "menu-ouvrir-morceau"),
        // ─── Fichier ───
        CORRIGER_TAGS(Groupe.FICHIER, "Corriger les tags…", "menu-corriger-tags"),
        /** Défaire la dernière correction de tags. */
        ANNULER_CORRECTION(Groupe.FICHIER, "↶ Annuler la dernière correction", "menu-annuler-correction"),
        TAGS_VERIFIES(Groupe.FICHIER, "Tags vérifiés, rien à changer", "menu-tags-verifies"),
        ASSOCIER(Groupe.FICHIER, "Associer un fichier…", "menu-associer"),
        CHANGER_FICHIER(Groupe.FICHIER, "Changer de fichier…", "menu-changer-fichier"),
        DISSOCIER(Groupe.FICHIER, "Dissocier", "menu-dissocier"),
        QUEL_TITRE(Groupe.FICHIER, "C'est quel titre entendu ?", "menu-quel-titre"),
        // ─── Classer ───
        MIX_OU_MORCEAU(Groupe.CLASSER, "Mix ou morceau…", "menu-type-fichier"),
        LIBRE_OU_COMMERCIAL(Groupe.CLASSER, "Libre ou commercial…", "menu-libre-fichier"),
        IGNORER(Groupe.CLASSER, "Ignorer", "menu-ignorer"),
        AJOUTER_A_LISTE(Groupe.CLASSER, "Ajouter à une liste…", "menu-ajouter-liste"),
        PAS_POUR_HUMEUR(Groupe.CLASSER, "Pas pour cette humeur", "menu-pas-pour-humeur"),
        TITRE_TECHNIQUE(Groupe.CLASSER, "Titre technique…", "menu-titre-technique"),
        RETIRER(Groupe.CLASSER, "Retirer", "menu-retirer"),
        // ─── Fin de menu destructive ───
        SUPPRIMER(Groupe.SUPPRIMER, "Supprimer le fichier…", "menu-supprimer-fichier"),
        /**
         * This entry shares its tag with SUPPRIMER. entrees() adds at most one of the two, so the
         * tag stays unique within one menu.
         */
        SUPPRIMER_PROPOSE(Groupe.SUPPRIMER, "Supprimer le fichier proposé…", "menu-supprimer-fichier"),
    }

    /** Les entrées de l'objet, dans l'ordre du menu. */
    fun entrees(o: Objet): List<Entree> = buildList {
        // Entries are added here in Entree declaration order. lot() sorts by ordinal, so adding
        // one out of that order makes the menu order and the lot order differ.
        if (o.fichier) {
            // A present file takes priority over a proposed one, and a proposed one over aObtenir.
            // So a title with a file never gets OBTENIR or ECOUTER_PROPOSE.
            add(Entree.ECOUTER)
            add(Entree.LIRE_ENSUITE)
            add(Entree.AJOUTER_FILE)
            add(Entree.MIX_A_PARTIR)
        } else if (o.propose) {
            add(Entree.ECOUTER_PROPOSE)
        } else if (o.aObtenir) {
            add(Entree.OBTENIR)
        }
        // Lidarr seulement pour un titre à obtenir sans aucun fichier.
        if (o.aObtenir && o.lidarr && !o.fichier && !o.propose) add(Entree.LIDARR)
        // This is offered even when a file is already present, as long as the title is still
        // marked to obtain.
        if (o.aObtenir) add(Entree.AUTRES_VERSIONS)
        add(Entree.INFORMATIONS)
        add(Entree.POCHETTE)
        if (o.fichier) add(Entree.APPARTENANCE)
        if (o.titre && o.ouvrable) add(Entree.OUVRIR_MORCEAU)
        // A proposed file can have its tags corrected before it is associated.
        if (o.fichier || o.propose) add(Entree.CORRIGER_TAGS)
        // « Annuler la dernière correction » n'apparaît que si une correction est annulable.
        if ((o.fichier || o.propose) && o.annulable) add(Entree.ANNULER_CORRECTION)
        if (o.fichier) add(Entree.TAGS_VERIFIES)
        // « Associer » sur du neuf, « Changer » quand un fichier est déjà en main.
        if (o.titre) add(if (o.fichier || o.propose) Entree.CHANGER_FICHIER else Entree.ASSOCIER)
        // Dissociating needs a file actually associated, not just proposed.
        if (o.titre && o.fichier) add(Entree.DISSOCIER)
        // Identification acoustique d'un fichier en main sans titre.
        if (!o.titre && o.fichier) add(Entree.QUEL_TITRE)

        if (o.fichier) {
            add(Entree.MIX_OU_MORCEAU)
            add(Entree.LIBRE_OU_COMMERCIAL)
        }
        // Ignorer : sur un titre, ou sur un fichier à identifier.
        if (o.titre || (o.fichier && o.aIdentifier)) add(Entree.IGNORER)
        // An object with neither a title nor a file gets no CLASSER entries other than IGNORER
        // when aIdentifier applies.
        if (o.titre || o.fichier) {
            add(Entree.AJOUTER_A_LISTE)
            if (o.humeur) add(Entree.PAS_POUR_HUMEUR)
        }
        // The releve flag is ignored on a lone file.
        if (o.titre && o.releve) add(Entree.TITRE_TECHNIQUE)
        if (o.retirer) add(Entree.RETIRER)
        // Supprimer en fin de menu, dans sa propre section.
        if (o.fichier) add(Entree.SUPPRIMER)
        else if (o.propose) add(Entree.SUPPRIMER_PROPOSE)
    }

    /** Sections retenues pour une action par lot. */
    val GROUPES_LOT = listOf(Groupe.ECOUTER, Groupe.FICHIER, Groupe.CLASSER, Groupe.SUPPRIMER)

    /** Entrées d'une action par lot, dans l'ordre du menu, sans « Mon mix à partir de ce titre ». */
    fun lot(entrees: Collection<Entree>): List<Entree> =
        entrees.filter { it.groupe in GROUPES_LOT && it != Entree.MIX_A_PARTIR }.sortedBy { it.ordinal }

    /**
     * Les entrées réparties par [groupe][Groupe] dans l'ordre du menu, groupes vides
     * ôtés.
     */
    fun groupes(o: Objet): List<List<Entree>> {
        val entrees = entrees(o)
        // Sections follow Groupe order, and entries within each section keep the order from
        // entrees(). Empty sections are dropped, so no bare heading is shown.
        return Groupe.entries
            .map { g -> entrees.filter { it.groupe == g } }
            .filter { it.isNotEmpty() }
    }
}
