package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.EcritureFaite
import kotlinx.serialization.Serializable

/**
 * Une action du ménage : sa nature (nom, tags, pochette, corbeille, durée) et
 * l'identité de la piste *avant* et *après*.
 */
@Serializable
data class Operation(
    val serie: Long,
    val le: Long,
    val nature: String,
    val id: Long,
    val nomAvant: String,
    val dossierAvant: String = "",
    val nomApres: String = "",
    val dossierApres: String = "",
    val secours: String = "",
    val empreinteAvant: String = "",
    val empreinteApres: String = "",
    val changements: List<String> = emptyList(),
    val sources: String = "",
    val uri: String = "",
    val fait: Boolean = true,
    val cleAvant: String = "",
    val cleApres: String = "",
) {
    /** Vrai pour les natures qui écrivent dans le fichier. */
    val ecriture: Boolean get() = nature == TAGS || nature == POCHETTE || nature == DUREE

    /**
     * Arguments are positional and mostly Strings, so any reordering of EcritureFaite's parameters
     * compiles but swaps values. Only nomAvant is carried; folders, uri, serie and fait are
     * dropped.
     */
    fun versEcriture(): EcritureFaite = EcritureFaite(
        id,
        nomAvant,
        nature,
        le,
        secours,
        empreinteAvant,
        empreinteApres,
        changements,
        sources,
        cleAvant,
        cleApres,
    )

    companion object {
        // These values are serialized in nature, so changing one stops older saved operations from
        // matching. NOM and CORBEILLE are not writes.
        const val NOM = "nom"
        const val TAGS = "tags"
        const val POCHETTE = "pochette"
        const val DUREE = "duree"
        const val CORBEILLE = "corbeille"
    }
}
