package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ChoixTags
import fr.talraria.acemymusic.donnees.FichierIndexe

/** Une ligne du lot : le fichier, la part du panneau à appliquer, ce qui change. */
internal class LigneLot(
    val f: FichierIndexe,
    val choix: ChoixTags,
    val changements: List<String>,
    val source: String,
    /** Nom du morceau (null par défaut). */
    val nom: String? = null,
)
