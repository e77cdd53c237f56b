package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.humeur.Humeur

/**
 * Suivants de la file d'humeur, calculés par [FileMaRadio.filesHumeur].
 */
fun suivantsHumeurL(
    radio: FileMaRadio,
    cle: String,
    humeur: Humeur,
    nouveau: Boolean,
    combien: Int,
    morceaux: List<Morceau>,
    exclu: (Morceau) -> Boolean,
) = radio.filesHumeur.suivants(cle, humeur, nouveau, combien, morceaux, exclu)
