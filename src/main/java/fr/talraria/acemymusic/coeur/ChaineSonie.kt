package fr.talraria.acemymusic.coeur

import kotlin.math.roundToInt

/**
 * Mesure la sonie au rythme de la lecture réelle et applique la normalisation
 * directement sur le PCM.
 *
 * Au repos (gain nul, pas de rampe, limiteur inactif), aucun calcul n'est fait sur
 * les échantillons : on garde seulement les deux derniers échantillons par canal,
 * pour le détecteur de montée.
 */
class ChaineSonie {
    /** Vrai si le limiteur a agi pendant le dernier bloc traité. */
    @Volatile
    var limiteurActif: Boolean = false
        private set
    @Volatile
    var actif = true
    @Volatile
    var cible = -14.0
    @Volatile
    var plafondBoost = 12.0
    /** Transmis à l'estimateur avec chaque bloc mesuré. */
    @Volatile
    var pub = false

    var profil: ProfilSonie? = null
        private set
    /** Estimation en cours pour un profil estimé. */
    val estimateur = EstimateurSonie()

    @Volatile
    var estimation: Double? = null
        private set
    @Volatile
    var gainDb = 0.0
        private set

    private var mesure: MesureSonieFlux? = null
    private var limiteur: LimiteurDoux? = null
    private var frequenceLimiteur = 0

    // État vu au bloc précédent : détecte un changement de réglages d'un bloc à l'autre.
    private var actifVu = true
    private var cibleVue = -14.0
    private var plafondVu = 12.0

    // Rampe du gain linéaire, par frame.
    private var lin = 1.0
    private var restantFrames = 0
    private var pasLin = 0.0
    private var linVise = 1.0
    private var gainVu = Double.NaN

    // Deux derniers échantillons par canal, pour le détecteur de montée.
    private var derniersEchantillons = IntArray(0)
    private var avantDerniersEchantillons = IntArray(0)

    /** Gain visé (dB) pour le profil en cours. */
    fun viseDb(): Double {
        if (!actif) return 0.0
        val p = profil ?: return 0.0
        val connue = if (p.estimer) estimation else null
        return GainLecture.normalisationDb(connue ?: p.sonieConnue, cible, plafondBoost)
    }

    /**
     * Change le profil appliqué. L'estimation n'est vidée que si la clé du profil
     * change, ou si le nouveau profil n'est pas estimé. Même clé et profil estimé →
     * poursuite sans rupture.
     */
    fun changerProfil(p: ProfilSonie?) {
        // Passing an equal profile again leaves the estimate and the gain untouched.
        if (p == profil) return
        // Null never counts as the same key, so clearing the profile always resets the estimate.
        val memeCible = p != null && profil?.cle == p.cle
        profil = p
        if (!memeCible) {
            estimateur.vider()
            estimation = null
            gainDb = viseDb()
        } else if (p != null && !p.estimer) {
            estimateur.vider()
            estimation = null
            gainDb = viseDb()
        }
    }

    /**
     * Traite [n] échantillons (= [n]/[canaux] frames × [canaux]) en place.
     * Profil estimé : mesure + apprentissage au fil de la lecture. Profil connu :
     * gain seul. Canaux ou fréquence invalides : bloc intact.
     */
    fun traiter(pcm: ShortArray, n: Int, canaux: Int, frequence: Int) {
        if (canaux <= 0 || frequence <= 0) return
        // Settings are @Volatile and may be changed from another thread. Comparing them with the
        // last seen values applies a change at the start of the next block.
        if (actif != actifVu || cible != cibleVue || plafondBoost != plafondVu) {
            // Réglage changé : le gain visé est recalculé tout de suite.
            actifVu = actif
            cibleVue = cible
            plafondVu = plafondBoost
            gainDb = viseDb()
        }
        // The measurement is rebuilt when the frequency or channel count changes, because its
        // state depends on both.
        val mes = mesure
            ?.takeIf { it.frequence == frequence && it.canaux == canaux }
            ?: MesureSonieFlux(frequence, canaux).also { mesure = it }
        val lim = limiteur?.takeIf { frequenceLimiteur == frequence }
            ?: LimiteurDoux(frequence).also { limiteur = it; frequenceLimiteur = frequence }
        val p = profil
        val apprend = actif && p != null && p.estimer
        // The history needs one slot per channel. It is reset to zeros when the channel count
        // changes.
        if (derniersEchantillons.size != canaux) {
            derniersEchantillons = IntArray(canaux)
            avantDerniersEchantillons = IntArray(canaux)
        }
        var limActif = false
        // On the first call gainVu is NaN, so the gain is applied at once, with no ramp.
        viser(frequence, gainVu.isNaN())
        // Trailing samples that do not fill a whole frame are left untouched.
        val frames = n / canaux
        for (f in 0 until frames) {
            val base = f * canaux
            // Mesure + apprentissage au rythme de la lecture, par blocs de 0,1 s.
            if (apprend && mes.frame(pcm, base)) {
                if (estimateur.ajouter(mes.dernierBloc, 0.1, pub)) {
                    estimation = estimateur.estimation()
                }
                // The gain moves through Sonie.rampe once per 0.1 s block, and viser then spreads
                // each step over RAMPE_S.
                gainDb = Sonie.rampe(gainDb, viseDb(), 0.1)
                viser(frequence, false)
            }
            if (restantFrames == 0 && gainDb == 0.0 && lim.auRepos) {
                // Au repos : aucune écriture; historique mémorisé pour la montée.
                for (c in 0 until canaux) {
                    avantDerniersEchantillons[c] = derniersEchantillons[c]
                    derniersEchantillons[c] = pcm[base + c].toInt()
                }
                continue
            }
            if (restantFrames > 0) {
                lin += pasLin
                // Snaps to the exact target on the last step, so rounding in pasLin cannot leave
                // any drift.
                if (--restantFrames == 0) lin = linVise
            }
            // Crête : le plus grand entre l'échantillon et le détecteur de montée.
            var crete = 0.0
            for (c in 0 until canaux) {
                val s = pcm[base + c].toInt()
                val montee = kotlin.math.abs(
                    7 * s + 10 * derniersEchantillons[c] - avantDerniersEchantillons[c],
                )
                // The peak is measured after gain in full-scale units, where 1.0 means 32768.
                crete = maxOf(crete, maxOf(kotlin.math.abs(s).toDouble(), montee / 16.0) * lin / 32768.0)
                avantDerniersEchantillons[c] = derniersEchantillons[c]
                derniersEchantillons[c] = s
            }
            // Limiteur sollicité en cas de boost, de crête au-delà de 1 ou s'il n'est pas au repos.
            val facteur = if (lin > 1.0 || !lim.auRepos || crete > 1.0) lim.facteur(crete) else 1.0
            val applique = lin * facteur
            if (!lim.auRepos) limActif = true
            for (c in 0 until canaux) {
                // Rounding and then clamping keeps the result within 16-bit range, whatever the
                // product.
                val v = (pcm[base + c] * applique).roundToInt().coerceIn(-32768, 32767)
                pcm[base + c] = v.toShort()
            }
        }
        // Written once per block, so readers see the state of the whole block.
        limiteurActif = limActif
    }

    /** Fixe la cible linéaire de la rampe, avec son pas par frame. */
    private fun viser(frequence: Int, premier: Boolean) {
        if (gainDb == gainVu) return
        gainVu = gainDb
        val nouvelleCible = Sonie.lineaire(gainDb)
        linVise = nouvelleCible
        // Example: at 48000 Hz, 0.02 s gives a ramp of 960 frames.
        val rampeFrames = (frequence * RAMPE_S).toInt()
        // A frequency too low to give one ramp frame would divide by zero, so the target is
        // applied at once.
        if (premier || rampeFrames <= 0) {
            lin = nouvelleCible
            restantFrames = 0
        } else {
            pasLin = (nouvelleCible - lin) / rampeFrames
            restantFrames = rampeFrames
        }
    }

    companion object {
        /** Durée de la rampe du gain (s). */
        const val RAMPE_S = 0.02
    }
}
