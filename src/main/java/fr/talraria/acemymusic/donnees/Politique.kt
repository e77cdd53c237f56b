package fr.talraria.acemymusic.donnees

/** Réglages fixes de l'application. */
object Politique {
    /**
     * Compile-time constants: code branching on them is fixed at build.
     */
    const val BASE_ACE = true
    /** Synchronisation avec le compte. */
    const val SYNCHRO_COMPTE = true
}
