package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.duree.MesureDuree

/**
 * Collecteur de durees par titre canonique (cleAudio), ecrites par lot dans
 * les mesures par cle.
 */
class DureesParCle(private val mesures: MesuresParCle) {

    private val enAttente = LinkedHashMap<String, MesuresCle.Mesures>()

    /** Vrai si la ligne a deja une duree valable pour CE fichier. */
    fun dejaVerifiee(f: FichierIndexe): Boolean {
        return MesuresCle.dureeVerifiee(mesures.ligne(f.cleAudio), f.dureeMs)
    }

    /** Garde le resultat d'un essai (un echec n'ecrit rien). */
    fun garder(f: FichierIndexe, essai: Result<MesureDuree?>) {
        // Without a cleAudio there is no key to file the duration under.
        val id = f.cleAudio ?: return
        if (essai.isFailure) return
        val mesure = essai.getOrNull()
        val cas = mesure?.cas
        // With no cas, the file's own duration is kept and flagged by dureeEstZeroRot; otherwise
        // the measured reelleMs is used.
        val duree = if (cas == null) f.dureeMs else mesure?.reelleMs
        if (duree != null && duree > 0) {
            // A later result for the same key replaces the earlier one in the batch.
            enAttente[id] = MesuresCle.Mesures(dureeReelleMs = duree, dureeRas = cas == null)
        }
    }

    /** Ecrit le tout d'un coup. */
    fun ecrire() {
        // toMap() hands over a copy, so the clear below cannot empty the batch.
        mesures.noterLot(enAttente.toMap())
        enAttente.clear()
    }
}
