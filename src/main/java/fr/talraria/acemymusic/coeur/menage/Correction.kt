package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag

/**
 * Une écriture que Ménage sait produire, portant l'identifiant de la piste
 * concernée.
 */
sealed class Correction {
    /**
     * Every variant targets a single track through this id. Tags, Nom and Duree carry both before
     * and after values, so a change can be shown before it is written; Corbeille carries a reason
     * instead.
     */
    abstract val id: Long

    /** Tags du fichier : valeurs avant et après. */
    data class Tags(
        override val id: Long,
        val avant: Map<ChampTag, Any?>,
        val apres: Map<ChampTag, Any?>,
    ) : Correction()

    /** Renommage du fichier : nom et chemin physique. */
    data class Nom(
        override val id: Long,
        val nomAvant: String,
        val dossierAvant: String,
        val nomApres: String,
        val dossierApres: String,
    ) : Correction()

    /** Mise en corbeille. */
    data class Corbeille(
        override val id: Long,
        val nom: String,
        val dossier: String,
        val raison: String,
    ) : Correction()

    /** Durée corrigée. */
    data class Duree(
        override val id: Long,
        val reparation: String,
        val avantMs: Long,
        val apresMs: Long,
    ) : Correction()

    /** Pochette de la piste. */
    data class Pochette(
        override val id: Long,
    ) : Correction()
}
