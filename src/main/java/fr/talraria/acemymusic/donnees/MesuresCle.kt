package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.AnalyseSon

object MesuresCle {

    /** Versions des calculs sonie / crête, durée et tempo. */
    const val SONIE_V = 1
    const val DUREE_V = 1
    const val TEMPO_V = 1

    /** Tempo normalisé. */
    data class Tempo(val bpm: Double?, val confiance: Double)

    /** Valeur finie : ni null, ni NaN, ni ∞. */
    internal fun valide(x: Double?): Boolean = x != null && !x.isNaN() && !x.isInfinite()

    /**
     * An sv of 0 or below counts as version 1, so older rows still qualify. A non-finite value
     * reads as absent.
     */
    fun sonie(l: AnalyseSonLocale?): Double? =
        l?.takeIf { maxOf(it.sv, 1) >= SONIE_V }?.lufs?.takeIf { valide(it) }
    fun crete(l: AnalyseSonLocale?): Double? =
        l?.takeIf { maxOf(it.sv, 1) >= SONIE_V }?.crete?.takeIf { valide(it) }

    /** Durée réelle (ms), seulement si positive. */
    fun duree(l: AnalyseSonLocale?): Long? =
        l?.takeIf { maxOf(it.dv, 1) >= DUREE_V }?.dureeReelleMs?.takeIf { it > 0 }

    /**
     * Tempo normalisé. Version courante → colonnes extraites ; sinon
     * décodage à la volée du code historique, sauf s'il est à refaire
     * (sans aucune ré-analyse du morceau).
     */
    fun tempo(l: AnalyseSonLocale?): Tempo? {
        if (l == null) return null
        // tv is not raised to 1, so rows with tv 0 fall through to decoding the code. A stored
        // null bpm still counts as a measured tempo.
        if (l.tv >= TEMPO_V) return Tempo(l.bpm, l.bpmConfiance ?: 0.0)
        // A code marked for redo gives no tempo at all, rather than a stale one.
        val code = l.code?.takeIf { !AnalyseSon.aRefaire(it) } ?: return null
        val dec = AnalyseSon.decoder(code) ?: return null
        return Tempo(dec.bpm, dec.confiance ?: 0.0)
    }

    /** Mesures courantes d'une ligne. */
    fun de(l: AnalyseSonLocale?): Mesures {
        if (l == null) return Mesures()
        val t = tempo(l)
        val duree = duree(l)
        return Mesures(
            lufs = sonie(l),
            crete = crete(l),
            dureeReelleMs = duree,
            dureeRas = l.dureeRas && duree != null,
            tempoMesure = t != null,
            bpm = t?.bpm,
            confiance = t?.confiance,
        )
    }

    /** Suffisantes pour afficher l'index : la sonie ET le tempo courants. */
    fun suffitPourIndex(l: AnalyseSonLocale?): Boolean =
        sonie(l) != null && tempo(l) != null

    /**
     * Une durée réelle est vérifiée si la mesure est attestée et
     * correspond exactement à l'annonce.
     */
    fun dureeVerifiee(l: AnalyseSonLocale?, annonceMs: Long): Boolean =
        l != null && l.dureeRas && duree(l) == annonceMs

    /** Toutes les mesures d'une analyse courante. */
    data class Mesures(
        val lufs: Double? = null,
        val crete: Double? = null,
        val dureeReelleMs: Long? = null,
        val dureeRas: Boolean = false,
        val tempoMesure: Boolean = false,
        val bpm: Double? = null,
        val confiance: Double? = null,
    ) {
        /**
         * Only presence is checked here. A bpm without tempoMesure counts as empty.
         */
        val vide: Boolean
            get() = !MesuresCle.valide(lufs) && !MesuresCle.valide(crete) &&
                dureeReelleMs == null && !tempoMesure
    }

    /**
     * Fusionne de nouvelles mesures dans la ligne courante (calcul pur).
     * [remplacer] gouverne l'écrasement champ à champ : sans lui, seuls
     * les champs encore absents sont complétés.
     * Retourne `null` si [m] est vide ou si rien n'a changé.
     */
    fun integrer(
        avant: AnalyseSonLocale?, cle: String, m: Mesures, remplacer: Boolean,
    ): AnalyseSonLocale? {
        if (m.vide) return null
        val base = avant ?: AnalyseSonLocale(cle = cle)
        // Compares against the current readable values, so outdated or non-finite stored fields
        // count as absent and get filled even without remplacer.
        val v = de(avant)
        var n = base
        if (valide(m.lufs) && (remplacer || v.lufs == null)) {
            n = n.copy(lufs = m.lufs, sv = SONIE_V)
        }
        if (valide(m.crete) && (remplacer || v.crete == null)) {
            n = n.copy(crete = m.crete, sv = SONIE_V)
        }
        if (m.dureeReelleMs != null && m.dureeReelleMs > 0 &&
            (remplacer || v.dureeReelleMs == null)
        ) {
            n = n.copy(dv = DUREE_V, dureeReelleMs = m.dureeReelleMs, dureeRas = m.dureeRas)
        }
        if (m.tempoMesure && (remplacer || !v.tempoMesure)) {
            // A non-positive or non-finite bpm is stored as null, while tv still marks the tempo
            // as measured.
            n = n.copy(
                tv = TEMPO_V,
                bpm = m.bpm?.takeIf { valide(it) && it > 0 },
                bpmConfiance = m.confiance ?: 0.0,
            )
        }
        // Structural equality. An unchanged row gives null, so it is not rewritten. A new row
        // always differs from a null avant.
        return n.takeIf { it != avant }
    }
}
