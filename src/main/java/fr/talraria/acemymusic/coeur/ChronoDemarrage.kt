package fr.talraria.acemymusic.coeur

/**
 * Chrono du démarrage, jusqu'au premier son.
 *
 * Chaque étape de démarrage note son temps ; une fois le premier son entendu, seules les étapes encore
 * dans la fenêtre de [FENETRE_MS] après le lancement sont notées. Horloge et sortie sont injectées.
 */
class ChronoDemarrage(private val horlogeMs: () -> Long, private val sortie: (String) -> Unit = {}) {

    /** Une étape scellée du démarrage : son nom, sa fin (ms après le lancement) et sa durée. */
    data class Etape(val nom: String, val finMs: Long, val dureeMs: Long)

    // 0 means "not started": every call is ignored until `commencer`.
    private var debut = 0L
    private var premierSon = false
    private val etapes = mutableListOf<Etape>()

    /** Démarre le chrono sur l'horloge et oublie les étapes précédemment notées. */
    @Synchronized
    fun commencer(libelle: String) {
        debut = horlogeMs()
        etapes.clear()
        premierSon = false
        sortie("démarrage : $libelle")
    }

    /** Chronomètre [bloc] et note sa durée sous [nom]. */
    fun <T> mesurer(nom: String, bloc: () -> T): T {
        val t0 = horlogeMs()
        try {
            return bloc()
        } finally {
            // The duration is noted even when the block throws.
            noter(nom, horlogeMs() - t0)
        }
    }

    /** Scelle une étape déjà chiffrée. Sans effet avant [commencer], ou après le premier son une fois
     *  la fenêtre de [FENETRE_MS] dépassée. */
    @Synchronized
    fun noter(nom: String, dureeMs: Long) {
        // Before the first sound, every step is noted. After it, only steps within 30 s of the
        // start are, e.g. a start at 1000 and now at 32_000 gives 31_000, which is dropped.
        if (debut == 0L || premierSon && horlogeMs() - debut > FENETRE_MS) return
        // `finMs` is taken when the step is noted; for `mesurer`, that is after the block ends.
        val etape = Etape(nom, horlogeMs() - debut, dureeMs)
        etapes.add(etape)
        sortie("démarrage : +${etape.finMs} ms $nom (${etape.dureeMs} ms)")
    }

    /** Le premier son est entendu : bilan avec le temps total et l'étape la plus longue. Une fois
     *  seulement par démarrage. */
    @Synchronized
    fun sonEntendu() {
        // A second call is ignored until `commencer` resets the flag.
        if (debut == 0L || premierSon) return
        premierSon = true
        val total = horlogeMs() - debut
        // With no steps noted, this is null and the summary leaves out the longest step.
        val goulot = etapes.maxByOrNull { it.dureeMs }
        val bilanGoulot = if (goulot == null) "" else " ; étape la plus longue : ${goulot.nom} (${goulot.dureeMs} ms)"
        sortie("démarrage : premier son à +$total ms$bilanGoulot")
    }

    /** Les étapes scellées, dans l'ordre où elles ont été notées. */
    @Synchronized
    fun etapes(): List<Etape> = etapes.toList()

    private companion object {
        /** Fenêtre après le lancement au-delà de laquelle, le premier son entendu, plus rien n'est noté. */
        const val FENETRE_MS = 30_000L
    }
}
