package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.RetenueHumeur

/** Morceaux retenus pour [humeur] par [FileMaRadio.filesHumeur]. */
internal fun suivantsHumeurR(
    radio: FileMaRadio,
    humeur: Humeur,
    morceaux: List<Morceau>,
    exclu: (Morceau) -> Boolean,
): RetenueHumeur = radio.filesHumeur.retenir(humeur, morceaux, exclu)
