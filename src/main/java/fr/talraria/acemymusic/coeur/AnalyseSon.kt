package fr.talraria.acemymusic.coeur

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Analyse les extraits mono 11025 Hz d'un morceau et produit les balises e1 :
 *  - le corps (niveau habituel du morceau) fixe le seuil (corps − 40 dB, borné)
 *    qui détecte le début et la fin ;
 *  - un sous-corps (corps − 6 dB, lissé) décide dans la queue si la fin est nette,
 *    un fondu ou une retombée (N/F/R) ;
 *  - l'attaque (D/F) mesure le temps entre le seuil et le sous-corps au début.
 */
object AnalyseSon {
    const val FS = 11025
    const val VERSION = 1
    const val PREFIXE = "e1"
    const val ALGO = "ace-enchainement-1"
    const val CODE_MAX = 120                  // longueur maximale d'un code e1
    const val CONFIANCE_TEMPS = 0.3           // confiance minimale pour caler les temps
    const val PLANCHER_DB = -90.0             // plancher de l'enveloppe
    const val PAS_S = 0.05                    // une frame = PAS_S s
    const val LISSAGE_S = 0.5                 // fenêtre de lissage du sous-corps (s)
    const val ECART_SEUIL_DB = 40.0           // seuil = corps − 40 dB
    const val SOUS_CORPS_DB = -6.0            // sous-corps = corps − 6 dB
    const val DEBUT_MIN_S = 0.10              // un début plus tôt est ramené à 0
    const val ATTAQUE_FRANCHE_S = 0.15        // délai maximal seuil → sous-corps d'une attaque franche
    const val SEUIL_ABS_DB = -50.0
    const val SEUIL_MIN_DB = -70.0            // plancher du seuil ; seules les frames au-dessus font le corps
    const val FONDU_DEPART_DB = -1.5          // départ du fondu : corps − 1,5 dB
    const val PENTE_FONDU_DB_S = 15.0         // pente maximale d'un fondu (dB/s)
    const val EXTRAIT_S = 30.0
    const val QUEUE_NETTE_S = 1.0             // queue plus courte : fin nette (N)
    const val QUEUE_FONDU_S = 2.5             // queue au moins aussi longue et pente douce : fondu (F)

    private val TYPES_FIN = setOf("N", "F", "R")
    private val ATTAQUES = setOf("D", "F")
    private val NOMBRE = Regex("^-?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?$")

    /** Résultat d'une analyse ; les valeurs absentes sont inconnues. */
    data class Resultat(
        val debut: Double? = null,
        val fin: Double? = null,
        val queue: Double? = null,
        val finType: String? = null,
        val attaque: String? = null,
        val bpm: Double? = null,
        val confiance: Double? = null,
        val tempsDebut: Double? = null, // premier temps sur la grille
        val tempsFin: Double? = null,   // dernier temps sur la grille
    ) {
        val vide: Boolean get() = this == Resultat()
    }

    /** Arrondi au centième ; l'ajout de 0.0 ramène −0.0 à 0.0. */
    internal fun r2(x: Double): Double = Tempo.arrondi(x + 0.0, 2)

    /**
     * At 11025 Hz, 551.25 rounds to 551 samples, so a frame really lasts about 0.04998 s; analyser
     * passes that exact step on.
     */
    fun pasEchantillons(fs: Int = FS): Int = max(1, Math.round(fs * PAS_S).toInt())

    /** Puissance par frame, en décibels pleine échelle, plancher à −90 dB. */
    private fun toDecibels(puissance: Double): Double = if (puissance <= 0.0) PLANCHER_DB
    else Tempo.arrondi(max(PLANCHER_DB, 10 * log10(puissance / (32768.0 * 32768.0))), 1)

    /** Enveloppe en dB, une valeur par frame (puissance moyenne de la frame). */
    fun enveloppe(pcm: ShortArray, fs: Int = FS): DoubleArray {
        val pas = pasEchantillons(fs)
        // Samples past the last whole frame are dropped; an excerpt shorter than one frame yields
        // an empty envelope and so an empty result.
        val n = pcm.size / pas
        return DoubleArray(n) { k ->
            var somme = 0.0
            // Squares are summed as Double; an Int sum of 551 full-scale squares would overflow.
            for (i in k * pas until (k + 1) * pas) somme += pcm[i].toDouble() * pcm[i]
            toDecibels(somme / pas)
        }
    }

    /** Niveau du corps : médiane des frames au-dessus de SEUIL_MIN_DB. */
    fun corps(env: DoubleArray): Double? {
        val tenues = env.filter { it > SEUIL_MIN_DB }.sorted()
        // For an even count this takes the upper middle value, for example index 2 of four.
        return if (tenues.isEmpty()) null else tenues[tenues.size / 2]
    }

    /** Seuil de détection du début et de la fin, borné entre SEUIL_MIN_DB et SEUIL_ABS_DB. */
    fun seuil(niveauCorps: Double): Double = max(SEUIL_MIN_DB, min(SEUIL_ABS_DB, niveauCorps - ECART_SEUIL_DB))

    /**
     * Balises e1 depuis les deux enveloppes (frames de [pas] s). [departFin] positionne
     * l'enveloppe de fin dans le morceau. Sans niveau de corps ou sans enveloppe, le
     * résultat est vide.
     */
    fun caracteristiques(envDebut: DoubleArray, envFin: DoubleArray, departFin: Double, niveauCorps: Double?, pas: Double = PAS_S): Resultat {
        if (niveauCorps == null || envDebut.isEmpty() || envFin.isEmpty()) return Resultat()
        val seuil = seuil(niveauCorps)
        val debutIndex = envDebut.indexOfFirst { it >= seuil }.takeIf { it >= 0 }
        val finIndex = envFin.indexOfLast { it >= seuil }.takeIf { it >= 0 }
        if (debutIndex == null || finIndex == null) return Resultat()
        // Index 1 gives 0.05 s and is brought back to 0; index 2 gives 0.10 s and is kept.
        val debut = if (debutIndex * pas < DEBUT_MIN_S) 0.0 else r2(debutIndex * pas)
        // Adds one frame so the end falls after the last frame at or above the threshold.
        val finBrute = r2(departFin + (finIndex + 1) * pas)

        val seg = envFin.copyOf(finIndex + 1)
        // At 0.05 s this gives 10, but lisse averages from i − 5 to i + 5, so away from the edges
        // the window spans 11 frames.
        val fenetre = max(1, Math.round(LISSAGE_S / pas).toInt())
        val lisse = lisse(seg, fenetre)
        val seuilQueue = niveauCorps + SOUS_CORPS_DB
        val derniereQueue = lisse.indexOfLast { it >= seuilQueue }.takeIf { it >= 0 }
        // When no frame reaches the sub-body level, the whole end excerpt up to the end counts as
        // tail.
        val queueBrute = if (derniereQueue == null) 0.0 else (derniereQueue + 1) * pas
        val bordQueue = departFin + queueBrute
        val queueSec = finBrute - bordQueue

        // A tail under 1 s is a clean end and carries no tail time.
        val (finType, queue) = if (queueSec < QUEUE_NETTE_S) "N" to null
        else {
            // Pente mesurée jusqu'au dernier quart de seconde de la queue
            val niveauQueue = lisse[max(0, lisse.size - 1 - Math.round(0.25 / pas).toInt())]
            // With no frame at the sub-body level this measures from the first smoothed frame; the
            // divisor is at least one frame, so a short tail cannot divide by zero.
            val debitQueue = (lisse[derniereQueue ?: 0] - niveauQueue) / max(pas, queueSec - 0.25)
            if (queueSec >= QUEUE_FONDU_S && debitQueue <= PENTE_FONDU_DB_S) {
                val seuilFort = niveauCorps + FONDU_DEPART_DB
                // Walks back from the tail edge to the latest frame at corps − 1.5 dB; if there is
                // none, the fade starts at departFin.
                val depart = derniereQueue?.let { d -> (d downTo 0).firstOrNull { lisse[it] >= seuilFort } }
                "F" to r2(departFin + (depart?.times(pas) ?: 0.0))
            } else "R" to r2(bordQueue)
        }

        val departDebut = debutIndex
            .let { d -> (d until envDebut.size).firstOrNull { envDebut[it] >= niveauCorps + SOUS_CORPS_DB } }
        // ATTAQUE_FRANCHE_S avec une tolérance d'arrondi
        val attaque = if (departDebut != null && (departDebut - debutIndex) * pas <= 0.150000001) "F" else "D"
        return Resultat(debut, finBrute, queue, finType, attaque)
    }

    /** Moyenne glissante sur une fenêtre de k frames, tronquée aux bords. */
    private fun lisse(env: DoubleArray, k: Int): DoubleArray = DoubleArray(env.size) { i ->
        val a = max(0, i - k / 2); val b = min(env.size - 1, i + k / 2)
        var s = 0.0
        for (j in a..b) s += env[j]
        s / (b - a + 1)
    }

    /** Premier temps de la grille au début réel ou après. */
    fun premierTemps(tGrille: Double, bpm: Double, debutReel: Double): Double =
        r2(tGrille + ceil((debutReel - tGrille) / (60.0 / bpm) - 1e-9) * (60.0 / bpm))

    /** Dernier temps de la grille à la fin réelle ou avant. */
    fun dernierTemps(tGrille: Double, bpm: Double, finReelle: Double): Double =
        r2(tGrille + floor((finReelle - tGrille) / (60.0 / bpm) + 1e-9) * (60.0 / bpm))

    /**
     * Analyse complète depuis les buffers : corps mesuré sur le milieu (à défaut sur
     * le début et la fin), puis tempo (donné, ou mesuré sur le milieu) et, si la
     * confiance atteint CONFIANCE_TEMPS, tempsDebut/tempsFin calés sur la grille.
     * Avec une durée connue, un résultat de moins de 5 s est tenu pour vide.
     */
    fun analyser(debut: ShortArray, milieu: ShortArray?, fin: ShortArray, departFin: Double, duree: Double?, bpm: Double? = null, confiance: Double? = null, fs: Int = FS): Resultat {
        val pas = pasEchantillons(fs).toDouble() / fs
        val envDebut = enveloppe(debut, fs)
        val envFin = enveloppe(fin, fs)
        // An absent or empty middle makes the body come from the start and end envelopes together.
        val nivDebut = if (milieu != null && milieu.isNotEmpty()) corps(enveloppe(milieu, fs)) else null
        val mesuree = caracteristiques(envDebut, envFin, departFin, nivDebut ?: corps(envDebut + envFin), pas)
        val brut = when {
            duree == null || mesuree.vide -> mesuree
            // A non-empty result from caracteristiques always holds debut and fin, so these
            // assertions hold; the 5 s rule applies only when a duration is given.
            mesuree.fin!! - mesuree.debut!! < 5.0 -> Resultat()
            else -> mesuree
        }
        val (tBpm, tConf) =
            if (bpm == null && milieu != null && milieu.isNotEmpty())
                Tempo.analyser(milieu, fs)?.let { it.bpm to it.confiance } ?: (bpm to confiance)
            else bpm to confiance
        if (tBpm == null) return brut
        // A missing confidence counts as 0, which keeps the grid times unset.
        val conf = tConf ?: 0.0
        var resultat = brut.copy(
            bpm = Tempo.arrondi(tBpm, 1),
            confiance = Tempo.arrondi(conf, 2),
        )
        if (conf >= CONFIANCE_TEMPS && resultat.debut != null) {
            val grilleDebut = grille(debut, tBpm, 0.0)
            val grilleFin = grille(fin, tBpm, departFin)
            if (grilleDebut != null) resultat = resultat.copy(tempsDebut = premierTemps(grilleDebut, tBpm, resultat.debut!!))
            if (grilleFin != null) resultat = resultat.copy(tempsFin = dernierTemps(grilleFin, tBpm, resultat.fin!!))
        }
        return resultat
    }

    /**
     * Phase de la grille des temps sur un extrait : la phase, par quart de trame
     * d'attaques, qui cumule le plus d'attaques ; rendue en secondes dans le morceau
     * à partir de [debutS]. Null si le bpm est invalide ou l'extrait trop court.
     */
    fun grille(pcm11025: ShortArray, bpm: Double, debutS: Double): Double? {
        if (bpm <= 0.0) return null
        val ie = Tempo.energies(pcm11025)
        val pop = Tempo.attaques(ie)
        val intervalle = 60.0 / bpm
        // durée d'une trame d'attaques (s)
        val trames = intervalle / 0.011609977324263039
        // At 120 bpm a beat lasts about 43.07 attack frames, so about 172 frames are needed.
        if (pop.size < 4 * trames) return null
        var meilleureValeur = Double.NEGATIVE_INFINITY
        var meilleurePhi = 0.0
        var k = 0.0
        while (k < trames) {
            var v = 0.0
            var t = k
            // Stops one frame early so pop[i + 1] stays in bounds.
            while (t < pop.size - 1) {
                val i = floor(t).toInt(); val f = t - i
                v += pop[i] * (1 - f) + pop[i + 1] * f
                t += trames
            }
            // The strict comparison keeps the earliest phase on a tie.
            if (v > meilleureValeur) { meilleureValeur = v; meilleurePhi = k }
            k += 0.25
        }
        val temps = debutS + (meilleurePhi + 1) * 0.011609977324263039
        // Folds the phase into one beat, so the result lies in [debutS, debutS + intervalle).
        var phi = (temps - debutS) % intervalle
        if (phi < 0) phi += intervalle
        return Tempo.arrondi(debutS + phi, 3)
    }

    /** Code e1 prêt à stocker, dans l'ordre des balises (null = inconnue = vide). */
    fun coder(r: Resultat): String = listOf(
        PREFIXE,
        r.debut.nombre(), r.fin.nombre(), r.queue.nombre(),
        r.finType?.takeIf { it in TYPES_FIN } ?: "",
        r.attaque?.takeIf { it in ATTAQUES } ?: "",
        r.bpm.nombre(), r.confiance.nombre(),
        r.tempsDebut.nombre(), r.tempsFin.nombre(),
    ).joinToString(";")

    /** Valeur arrondie au centième (demi-pair), sans zéros ni point finaux. */
    private fun Double?.nombre(): String {
        if (this == null) return ""
        // Rounding applies to the exact binary value; the scale of 2 always leaves a point, so
        // trimming keeps integer zeros: 10.00 becomes 10 and 2.50 becomes 2.5.
        val texte = BigDecimal(this).setScale(2, RoundingMode.HALF_EVEN)
            .toPlainString().trimEnd('0').trimEnd('.')
        return if (texte == "-0" || texte.isEmpty() || texte == "-") "0" else texte
    }

    /**
     * Balises d'un code e1, ou null si le code est inutilisable (trop long, type
     * inconnu, nombre mal formé, non fini, négatif ou au-delà de 24 h).
     */
    fun decoder(code: String?): Resultat? {
        if (code == null || code.length > CODE_MAX) return null
        val p = code.split(";")
        // Kotlin's split keeps empty fields, so a code with unknown values still has ten fields,
        // matching the order written by coder.
        if (p.size != 10 || p[0] != PREFIXE) return null
        val nombres = arrayOfNulls<Double>(10)
        for (i in listOf(1, 2, 3, 6, 7, 8, 9)) {
            val texte = p[i]
            if (texte.isEmpty()) continue
            if (!NOMBRE.matches(texte)) return null
            val valeur = texte.toDoubleOrNull()
            if (valeur == null || valeur.isInfinite() || valeur.isNaN() || valeur < 0 || valeur > 24 * 3600) return null
            nombres[i] = valeur
        }
        val finType = p[4].takeIf { it.isNotEmpty() }
        if (finType != null && finType !in TYPES_FIN) return null
        val attaque = p[5].takeIf { it.isNotEmpty() }
        if (attaque != null && attaque !in ATTAQUES) return null
        return Resultat(nombres[1], nombres[2], nombres[3], finType, attaque, nombres[6], nombres[7], nombres[8], nombres[9])
    }

    /** Numéro de version d'un code (« e » suivi de chiffres), null si illisible. */
    fun versionCode(code: String?): Int? {
        if (code == null || !code.startsWith("e")) return null
        val chiffres = code.substringBefore(";").substring(1)
        if (chiffres.isEmpty() || chiffres.any { it !in '0'..'9' }) return null
        // A digit string beyond the Int range gives null, so the code is redone.
        return chiffres.toIntOrNull()
    }

    /** Vrai si le code stocké est illisible ou antérieur à la version 1. */
    fun aRefaire(code: String?): Boolean {
        val version = versionCode(code) ?: return true
        return version < 1
    }
}
