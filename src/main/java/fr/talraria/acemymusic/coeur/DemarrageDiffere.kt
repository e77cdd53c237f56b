package fr.talraria.acemymusic.coeur

/**
 * Sépare l'initialisation nécessaire au premier rendu de la maintenance secondaire :
 *  - [essentiel] : exécuté tout de suite, mesuré sous CHRONO ; une erreur est avalée.
 *  - [apres] : confié au poster injecté, donc exécuté plus tard, mesuré sous CHRONO le moment venu.
 *
 * Le poster étant injecté, la classe reste en pur Kotlin (pas de Handler/Looper).
 */
class DemarrageDiffere(
    private val chrono: ChronoDemarrage,
    private val poster: (Runnable) -> Unit,
) {
    /** Exécute l'init nécessaire au premier rendu, sous CHRONO ; une erreur n'interrompt jamais le démarrage. */
    fun essentiel(nom: String, bloc: () -> Unit) {
        // runCatching sits inside mesurer, so a throwing block still returns normally to the
        // chrono and never escapes to interrupt startup.
        chrono.mesurer(nom) { runCatching { bloc() } }
    }

    /**
     * Planifie la maintenance secondaire via le poster. Mesurée sous CHRONO le moment venu,
     * avec une erreur avalée.
     */
    fun apres(nom: String, bloc: () -> Unit) {
        // The "(après)" suffix keeps deferred timings distinct, and measuring starts only when the
        // poster runs the Runnable.
        poster(Runnable { chrono.mesurer("$nom (après)") { runCatching { bloc() } } })
    }
}
