package fr.talraria.acemymusic.coeur

/**
 * Estime la sonie sur une fenêtre glissante de 30 s : les fenêtres reçues sont agrégées par
 * moyenne pondérée par la durée, puis un gating relatif est appliqué sur ce bloc.
 */
class EstimateurSonie {
    var duree = 0.0
        private set
    private val puissances = ArrayDeque<Double>()
    private val durees = ArrayDeque<Double>()

    /** Ajoute une fenêtre (lufs peut être null = silence absolu / indisponible). false = ignorée. */
    fun ajouter(lufs: Double?, dureeS: Double, pub: Boolean = false): Boolean {
        // pub = la fenêtre est ignorée (ni puissance ni durée)
        if (pub || lufs == null || dureeS <= 0 || lufs.isNaN() || lufs.isInfinite() || lufs < -50.0) return false
        puissances.addLast(Sonie.puissance(lufs))
        durees.addLast(dureeS)
        duree += dureeS
        // Drops the oldest window only while the rest still covers 30 s. With four 10 s windows,
        // 40 − 10 = 30, so one goes and 30 s remain.
        while (durees.isNotEmpty() && duree - durees.first() >= 30.0) {
            duree -= durees.removeFirst()
            puissances.removeFirst()
        }
        return true
    }

    /** Sonie intégrée du bloc courant (null si < ~5 s cumulées). */
    fun estimation(): Double? {
        // The epsilon lets float sums such as 4.9999999999 still count as 5 s.
        if (duree < 5 - 1e-9) return null

        // Moyenne pondérée des puissances de la file
        var somme = 0.0
        // puissances and durees are parallel queues. Index i refers to the same window in both.
        for (i in puissances.indices) somme += puissances[i] * durees[i]
        val moyAbs = Sonie.sonie(somme / duree)

        // Seuil relatif à -10 dB sous la moyenne de première passe
        val seuil = moyAbs + -10.0
        var deux = 0.0
        var dureeGate = 0.0
        for (i in puissances.indices) {
            // Strictly above: a window exactly at the threshold is excluded from the second pass.
            if (Sonie.sonie(puissances[i]) > seuil) {
                deux += puissances[i] * durees[i]; dureeGate += durees[i]
            }
        }

        // Aucune fenêtre au-dessus du seuil => pas d'estimation
        if (dureeGate <= 0) return null

        return Sonie.sonie(deux / dureeGate)
    }

    fun vider() {
        puissances.clear(); durees.clear(); duree = 0.0
    }
}
