package fr.talraria.acemymusic.coeur

/**
 * Calcule le nom proposé pour un fichier et dit si le nom en place est déjà conforme.
 */
object RenommageCorrection {

    const val PAR_DEFAUT = true

    data class Nom(
        /** Le nouveau nom à donner : null s'il faut s'abstenir. */
        val nouveau: String?,
        /** Vrai quand le nom en place est déjà le nom proposé. */
        val conforme: Boolean,
    )

    fun nom(
        nomActuel: String,
        champs: ChampsTags,
        fichier: Boolean = false,
        dansBibliotheque: Boolean = false,
        libre: (String) -> String = { it },
    ): Nom {
        // A null proposal means abstaining, and the result is not marked conforming either.
        val propose = CorrectionTags.nomPropose(nomActuel, champs, fichier, dansBibliotheque)
            ?: return Nom(null, conforme = false)
        // Checked before calling libre, so an unchanged proposal never goes through libre.
        if (propose == nomActuel) return Nom(null, conforme = true)
        val nom = libre(propose)
        // If libre maps the proposal back onto the current name, the file is conforming and there
        // is nothing to rename.
        return if (nom == nomActuel) Nom(null, conforme = true) else Nom(nom, conforme = false)
    }

    /**
     * Toujours vrai sans renommage ; sinon vrai seulement si la pochette
     * ou au moins un champ a été modifié.
     */
    fun modifiee(choix: ChoixTags?, renommer: Boolean): Boolean {
        if (!renommer) return true
        // When renaming with no choice given, the file counts as unmodified.
        choix ?: return false
        if (choix.pochetteUrl != null) return true
        return ChampTag.entries.any { choix.modifie(it) }
    }

}
