/*
 * Builds the media notification provider and the session's custom button layout from the current
 * playback state. boutonsVoiture reads the current title from EtatLecture, works out its liked
 * state and packs artist, title and station into one Bundle carried by the like and mood commands;
 * boutonsFile then adds repeat and shuffle buttons read from the player and the queue. The layout
 * is computed when majBoutons is called, so a change of title, liked list, mood, repeat mode or
 * shuffle shows only after the next call.
 */
package fr.talraria.acemymusic.lecture

import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionCommand
import com.google.common.collect.ImmutableList
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.Coeur
import fr.talraria.acemymusic.coeur.EtatCoeur
import fr.talraria.acemymusic.coeur.Repetition
import fr.talraria.acemymusic.getRadios

/**
 * La notification média et les boutons personnalisés de la session.
 */
class NotificationLecture(private val svc: LectureService) {

    fun fournisseur(): DefaultMediaNotificationProvider =
        DefaultMediaNotificationProvider(svc).apply {
            setSmallIcon(R.drawable.ic_notification)
        }

    /** État « aimé » du titre courant : INCONNU sans titre, AIME s'il figure dans la liste des
     *  aimés, PAS_AIME sinon. */
    private fun etatCoeur(artiste: String?, titre: String?): EtatCoeur {
        // A null, empty or whitespace-only title gives INCONNU, which disables both the like and
        // the mood buttons.
        if (titre.isNullOrBlank()) return EtatCoeur.INCONNU
        // A null artist is compared as an empty string; one match anywhere in the liked list is
        // enough for AIME.
        return if (getRadios(svc).aimes.liste.value.any { Coeur.meme(it, artiste.orEmpty(), titre) })
            EtatCoeur.AIME else EtatCoeur.PAS_AIME
    }

    /** Boutons personnalisés : J'aime, Pas pour cette humeur (si une humeur est active),
     *  Suivante (si proposée), puis les boutons de file. */
    fun boutonsVoiture(): ImmutableList<CommandButton> {
        // When the state is not a TitreCourant, media is null, so the state is INCONNU and the
        // bundle carries null strings.
        val media = (EtatLecture.titre.value as? TitreCourant)?.titre
        val etat = etatCoeur(media?.artiste, media?.titre)
        val args = Bundle().apply {
            putString("artiste", media?.artiste); putString("titre", media?.titre)
            putString("station", (EtatLecture.titre.value as? TitreCourant)?.stationId)
        }
        return ImmutableList.builder<CommandButton>().apply {
            add(CommandButton.Builder()
                .setDisplayName(if (etat == EtatCoeur.AIME) "Aimé" else "J'aime")
                .setIconResId(if (etat == EtatCoeur.AIME) R.drawable.ic_coeur else R.drawable.ic_coeur_vide)
                .setSessionCommand(SessionCommand(LectureService.AIMER.customAction, args))
                .setEnabled(etat != EtatCoeur.INCONNU).build())
            // Shown only while a mood is set, and enabled by the same rule as the like button.
            if (EtatLecture.humeur.value != null) add(CommandButton.Builder()
                .setDisplayName("Pas pour cette humeur")
                .setIconResId(R.drawable.ic_pas_pour_humeur)
                .setSessionCommand(SessionCommand(LectureService.PAS_POUR_HUMEUR.customAction, args))
                .setEnabled(etat != EtatCoeur.INCONNU).build())
            // Added only when svc.suivant.propose is true, and never disabled.
            if (svc.suivant.propose) add(CommandButton.Builder().setDisplayName("Suivante")
                .setIconResId(R.drawable.ic_suivante).setSessionCommand(LectureService.SUIVANTE).build())
            addAll(boutonsFile())
        }.build()
    }

    /** Boutons de file : répétition (libellé et icône du mode courant), et aléatoire pour une
     *  lecture par liste. */
    private fun boutonsFile(): List<CommandButton> = buildList {
        // Only Repetition.TITRE gets the single-title icon; every other mode shares ic_repeter.
        val repetition = EtatRepetition.de(svc.player.repeatMode)
        add(CommandButton.Builder()
            .setDisplayName(repetition.libelle)
            .setIconResId(if (repetition == Repetition.TITRE) R.drawable.ic_repeter_titre else R.drawable.ic_repeter)
            .setSessionCommand(CommandesLecteur.REPETER).build())
        // Shuffle appears only for list-based playback, labelled from EtatLecture.aleatoire.
        if (svc.file.parListe()) add(CommandButton.Builder()
            .setDisplayName(if (EtatLecture.aleatoire.value) "Aléatoire : oui" else "Aléatoire : non")
            .setIconResId(R.drawable.ic_aleatoire)
            .setSessionCommand(CommandesLecteur.ALEATOIRE).build())
    }

    fun majBoutons() {
        // With no session yet, nothing is pushed.
        svc.session?.setCustomLayout(boutonsVoiture())
    }
}
