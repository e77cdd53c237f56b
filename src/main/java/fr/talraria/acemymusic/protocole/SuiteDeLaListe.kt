/*
 * Receives a requested list's outcome; bibliotheque does nothing by default, while traiter gets
 * the tracks found.
 */
package fr.talraria.acemymusic.protocole

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.contrat.mymusic1.ListeDemandee

interface SuiteDeLaListe {
    fun bibliotheque(liste: ListeDemandee) {}

    fun traiter(
        liste: ListeDemandee,
        trouves: List<Morceau>,
    )
}
