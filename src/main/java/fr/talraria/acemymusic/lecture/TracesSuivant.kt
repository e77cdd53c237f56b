package fr.talraria.acemymusic.lecture

/** Points de trace autour d'un appui sur « suivant ». */
object TracesSuivant {

    /**
     * Volatile because these fields may be touched from several threads.
     */
    @Volatile private var appuiMs = 0L

    @Volatile private var appuis = 0

    fun appui(source: String) {
    }

    fun etape(nom: String) {
    }

    fun morceau(titre: CharSequence?) {
    }

    fun premierSon(titre: CharSequence?) {
    }
}
