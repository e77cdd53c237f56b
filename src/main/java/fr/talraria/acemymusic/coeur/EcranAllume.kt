package fr.talraria.acemymusic.coeur

/**
 * Decision PURE « l'ecran doit-il etre allume ? ».
 */
object EcranAllume {

    /**
     * L'ecran reste allume si le mode n'est pas JAMAIS, que la musique joue, que
     * l'app est au premier plan et que la condition de charge est remplie. En
     * mode LECTURE, seulement sur l'ecran de lecture ([ecranLecture]).
     */
    fun actif(
        mode: ModeEcranAllume,
        enChargeSeulement: Boolean,
        enCharge: Boolean,
        lectureEnCours: Boolean,
        premierPlan: Boolean,
        ecranLecture: Boolean,
    ): Boolean {
        // Any one of these conditions turns the screen off, whatever the mode.
        if (mode == ModeEcranAllume.JAMAIS || !lectureEnCours || !premierPlan || (enChargeSeulement && !enCharge)) {
            return false
        }
        // Modes other than LECTURE keep it on, whatever screen is shown.
        return mode != ModeEcranAllume.LECTURE || ecranLecture
    }
}
