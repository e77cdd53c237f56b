package fr.talraria.acemymusic.donnees

/** Enregistre l'état des pochettes HD via [PochettesHd.ecrire]. */
internal fun ecrirePochettes(hd: PochettesHd) {
    hd.ecrire()
}
