package fr.talraria.acemymusic.coeur

/**
 * Morceau local retenu pendant une attente, la position où le reprendre et la raison du choix.
 */
data class ChoixAttenteLocale(val morceau: Morceau, val positionMs: Long, val raison: Raison) {
    /** Pourquoi ce morceau a été retenu. */
    enum class Raison { TITRE_EN_COURS, PLAYLIST, AIME_TEMPO, AIME }
}
