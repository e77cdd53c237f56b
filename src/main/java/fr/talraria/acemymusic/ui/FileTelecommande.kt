package fr.talraria.acemymusic.ui

import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.media3.common.Player

import fr.talraria.acemymusic.lecture.CommandesLecteur
import fr.talraria.acemymusic.lecture.LecteurExtrait

/** Retour au titre précédent. */
internal fun Telecommande.precedent() {
    // On arrête l'extrait en cours avant de reculer dans la file.
    LecteurExtrait.arreter()
    lecteur?.seekToPrevious()
}

/** Saute directement sur un titre de la file et le lance. */
internal fun Telecommande.jouerDeLaFile(index: Int) {
    lecteur?.let {
        // Starts the chosen item from its default position, then resumes playback even if paused.
        it.seekToDefaultPosition(index)
        it.play()
    }
}

/** Retire de la file le titre à cette position du lecteur. */
internal fun Telecommande.retirerDeLaFile(index: Int) {
    // The index is the player's own, as carried by the queue entries; nothing happens without a
    // player.
    lecteur?.removeMediaItem(index)
}

/** Remet un titre dans la file, à la place d'où [retirerDeLaFile] l'a ôté. */
internal fun Telecommande.remettreDansLaFile(fichier: Long, index: Int) {
    // Sent by library file id through the service command, with the player position it was removed
    // from.
    envoyer(CommandesLecteur.AJOUTER_FILE, CommandesLecteur.ajouterFile(fichier, index))
}

/** Déplace un titre dans la file, avec les indices du lecteur. */
internal fun Telecommande.deplacerDansLaFile(de: Int, vers: Int) {
    lecteur?.moveMediaItem(de, vers)
}

/**
 * Ajoute un titre de la bibliothèque à la file du lecteur, ensuite ou au bout.
 * Renvoie faux sans lecteur, ou si le lecteur n'a pas de file en cours.
 */
internal fun Telecommande.ajouterALaFile(fichier: Long, ensuite: Boolean): Boolean {
    val c = lecteur ?: return false
    // Rien à compléter : file vide ou lecteur à l'arrêt.
    if (c.mediaItemCount == 0 || c.playbackState == Player.STATE_IDLE) return false
    // The position -1 asks for the title right after the current one, -2 for the end of the queue.
    return envoyer(CommandesLecteur.AJOUTER_FILE, CommandesLecteur.ajouterFile(fichier, if (ensuite) -1 else -2))
}


/** Bascule la lecture aléatoire, par le service. */
internal fun Telecommande.basculerAleatoire() {
    envoyer(CommandesLecteur.ALEATOIRE, Bundle.EMPTY)
}

/** Bascule le mode de répétition, par le service. */
internal fun Telecommande.basculerRepetition() {
    envoyer(CommandesLecteur.REPETER, Bundle.EMPTY)
}

/** Règle la minuterie, en minutes, par le service. */
internal fun Telecommande.minuterie(minutes: Int) {
    envoyer(CommandesLecteur.MINUTERIE, CommandesLecteur.minuterie(minutes))
}



/**
 * Met un titre dans la file du lecteur en cours ; sans lecteur qui puisse
 * l'accueillir, le titre est lu tout de suite.
 */
internal fun FileLecture.mettreEnFile(c: Context, fichier: Long, ensuite: Boolean) {
    // A toast only on success; with no current remote, or when it refuses, the file is played at
    // once.
    if (Telecommande.courante?.ajouterALaFile(fichier, ensuite) == true) {
        Toast.makeText(c, if (ensuite) "Lu ensuite" else "Ajouté à la file", Toast.LENGTH_SHORT).show()
    } else {
        lireFichierLocal(c, fichier, false)
    }
}
