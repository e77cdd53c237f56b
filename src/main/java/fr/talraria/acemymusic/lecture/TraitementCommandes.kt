package fr.talraria.acemymusic.lecture

import android.os.Bundle

import fr.talraria.acemymusic.coeur.Minuterie

/** Les boutons personnalisés du lecteur : ajout à la file, aléatoire,
 *  répétition et minuterie.
 */
internal class TraitementCommandes(private val svc: LectureService) {
    /** @return vrai si la commande a été traitée. */
    fun traiter(action: String, extras: Bundle): Boolean {
        when (action) {
            CommandesLecteur.AJOUTER_FILE.customAction ->
                svc.file.ajouter(
                    fichier = extras.getLong("fichier"),
                    place = extras.getInt("place", -1),
                )
            CommandesLecteur.ALEATOIRE.customAction -> svc.file.basculerAleatoire()
            CommandesLecteur.REPETER.customAction -> repeter()
            // A missing "minutes" extra gives -1, which cancels the timer.
            CommandesLecteur.MINUTERIE.customAction -> minuterie(minutes = extras.getInt("minutes", -1))
            else -> return false
        }
        // Only unknown actions return false, which leaves them to the caller.
        return true
    }

    /** Passe au mode de répétition suivant. */
    private fun repeter() {
        // The next mode depends on the current one and on svc.file.parListe().
        val suivant = EtatRepetition.de(svc.player.repeatMode).suivante(svc.file.parListe())
        svc.player.repeatMode = EtatRepetition.mode(suivant)
    }

    /** -1 annule la minuterie, 0 arrête à la fin du morceau, sinon arrête
     *  dans `minutes` minutes.
     */
    private fun minuterie(minutes: Int) = when (minutes) {
        -1 -> svc.minuterie.annuler()
        0 -> svc.minuterie.definir(
            Minuterie.Etat.FinDuMorceau,
        )
        else -> svc.minuterie.definir(
            Minuterie.dans(
                maintenantMs = svc.maintenantMs(),
                minutes = minutes,
            ),
        )
    }
}
