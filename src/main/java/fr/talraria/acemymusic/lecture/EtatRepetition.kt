package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Repetition

object EtatRepetition {
    /** Code entier (1 titre, 2 liste, autre aucune) → Repetition. */
    fun de(mode: Int): Repetition = when (mode) {
        1 -> Repetition.TITRE
        2 -> Repetition.LISTE
        else -> Repetition.AUCUNE
    }
    /** Repetition → code entier (0 aucune, 1 titre, 2 liste). */
    fun mode(r: Repetition): Int = when (r) {
        Repetition.AUCUNE -> 0
        Repetition.TITRE -> 1
        Repetition.LISTE -> 2
    }
}
