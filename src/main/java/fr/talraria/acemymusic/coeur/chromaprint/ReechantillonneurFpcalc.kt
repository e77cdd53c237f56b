package fr.talraria.acemymusic.coeur.chromaprint

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Ré-échantillonnage vers 11 025 Hz à la manière de `fpcalc` : ré-échantillonnage polyphase par
 * filtre sinc fenêtré Kaiser (taille 16, coupure 0,8, β = 9,0), coefficients Q15, avec
 * interpolation linéaire Q15 entre phases consécutives du filtre stocké lorsque le pas n'est pas
 * entier. En fin de flux, la queue du tampon est réfléchie en miroir (nombre de réflexions =
 * (min(taille restante du tampon, taille de filtre) + 1) / 2) avant un dernier drainage.
 *
 * Si la fréquence d'entrée vaut déjà 11 025 Hz, aucun filtre n'est construit : les voies sont
 * simplement mélangées en mono.
 */
class ReechantillonneurFpcalc(val frequence: Int, val canaux: Int) {

  /** Banc de coefficients FIR Q15 : [phase][prise] à plat, alloc prises par phase. */
  class Filtre(
    val longueur: Int,
    val alloc: Int,
    val phases: Int,
    val banc: ShortArray,
    val srcIncr: Int,
    val dstIncrDiv: Int,
    val dstIncrMod: Int,
  ) {
    val lineaire: Boolean get() = dstIncrMod != 0

    /** Entrées nécessaires par sortie : la taille allouée en mode linéaire, la longueur de filtre sinon. */
    val prisesLues: Int get() = if (lineaire) alloc else longueur

    /** Produit scalaire d'un échantillon de sortie (canal unique ; le stéréo = somme des deux
     * voies filtrées séparément, puis normalisation du total). */
    fun calculer(x: TamponVoie, pos: Int, index: Int, frac: Int): Int {
      val decalage = alloc * index
      // Only one accumulator carries the 2^14 rounding term, so the two partial sums can be added
      // before the single shift by 15.
      var v = 1 shl 14
      var w = 0
      if (!lineaire) {
        var i = 0
        while (i + 1 < longueur) {
          v += x[pos + i] * banc[decalage + i]
          w += x[pos + i + 1] * banc[decalage + i + 1]
          i += 2
        }
        if (i < longueur) v += x[pos + i] * banc[decalage + i]
        return sature((v.toLong() + w.toLong()) shr 15)
      }
      w = 1 shl 14
      for (i in 0 until alloc) {
        val e = x[pos + i]
        v += e * banc[decalage + i]
        w += e * banc[alloc + decalage + i]
      }
      // Blends phase index with the next stored phase by frac/srcIncr, which lies in [0, 1). Both
      // sums start at 2^14 so the blend keeps that rounding before the shift by 15.
      val entre = v + ((w - v).toLong() * frac / srcIncr).toInt()
      return sature(entre.toLong() shr 15)
    }

    companion object {
      const val TAILLE_FILTRE = 16
      const val COUPURE = 0.8
      const val BETA_KAISER = 9.0
      const val DECALAGE_PHASE = 8

      fun construire(sortie: Int, entree: Int): Filtre {
        val coupure = min(sortie * COUPURE / entree, 1.0)
        // For 48 000 Hz, the cutoff is 0.18375 and ceil(16 / 0.18375) = 88 taps. That gives alloc
        // 88, 147 phases, srcIncr 2048 and dstIncrDiv 640, so each output advances about 4.35
        // input samples.
        var longueur = max(ceil(TAILLE_FILTRE / coupure).toInt(), 1)
        // Rounds up to even, for example 17 becomes 18 and 18 stays 18.
        if (longueur > 1) longueur = (longueur + 1) and 1.inv() // arrondi au pair supérieur
        val (srcIncrLong, _) = reduire(sortie.toLong(), entree.toLong())
        // Above 256 phases, dstIncrMod becomes non-zero and the filter switches to linear
        // interpolation between phases.
        val phases = if (srcIncrLong <= 256) srcIncrLong.toInt() else 256
        val alloc = (longueur + 7) and 7.inv()
        val banc = ShortArray((phases + 1) * alloc)
        construireFiltre(banc, coupure, longueur, alloc, phases, 1 shl 15)
        // phase supplémentaire : réplique de la phase 0 décalée d'une position
        val fin = alloc * phases
        System.arraycopy(banc, 0, banc, fin + 1, alloc - 1)
        banc[fin] = banc[alloc - 1]
        // pas de sortie réduit, puis mis à l'échelle tant que les deux termes restent sous 2^20
        val (srcIncr, dstIncr0) = reduire(sortie.toLong(), entree.toLong() * phases)
        var numerateur = srcIncr
        var dstIncr = dstIncr0
        // Doubling both terms keeps their ratio and gives frac a finer step. The 2^20 bound keeps
        // each term below 2^21 so it fits in an Int.
        while (dstIncr < (1 shl 20) && numerateur < (1 shl 20)) {
          dstIncr *= 2
          numerateur *= 2
        }
        return Filtre(longueur, alloc, phases, banc, numerateur.toInt(), (dstIncr / numerateur).toInt(), (dstIncr % numerateur).toInt())
      }

      private fun pgcd(a: Long, b: Long): Long = if (b != 0L) pgcd(b, a % b) else a

      private fun reduire(n: Long, d: Long): Pair<Long, Long> { val g = pgcd(n, d); return (n / g) to (d / g) }

      // --- construction du filtre par fenêtre de Kaiser ---

      private val numerateurPetit = doubleArrayOf(-2.2335582639474375E15, -5.5050369673018425E14, -3.294008762740775E13, -8.492510124711416E11, -1.1912746104985237E10, -1.0313066708737981E08, -595456.2601984789, -2412.51958760419, -7.093534744921055, -0.01545397779178685, -2.5172644670688976e-05, -3.051722645045107e-08, -2.6843448573468484e-11, -1.5982226675653185e-14, -5.24878666279457e-18)
      private val denominateurPetit = doubleArrayOf(-2.2335582639474375E15, 7.885869256675101E12, -1.2207067397808979E10, 1.0377081058062166E07, -4852.7560179962775, 1.0)
      private val numerateurGrand = doubleArrayOf(-0.00022210262233306573, 0.013067392038106924, -0.4470080572117445, 5.567451837124076, -23.51794567923948, 31.61132281870113, -9.609002196865617)
      private val denominateurGrand = doubleArrayOf(-0.0005519433023100548, 0.03254769759481962, -1.1151759188741313, 13.982595353892851, -60.22800206674334, 85.53956325801293, -31.44669027513549, 1.0)

      private fun polynome(c: DoubleArray, x: Double): Double {
        var s = c[c.size - 1]
        for (i in c.size - 2 downTo 0) s = s * x + c[i]
        return s
      }

      /** bessel(x) ≈ I0(x), approximation rationnelle par morceaux (seuil à 15). */
      private fun bessel(x: Double): Double {
        if (x == 0.0) return 1.0
        val ax = Math.abs(x)
        return if (ax <= 15.0) {
          val t = ax * ax
          polynome(numerateurPetit, t) / polynome(denominateurPetit, t)
        } else {
          val t = 1.0 / ax - 1.0 / 15.0
          val poly = polynome(numerateurGrand, t) / polynome(denominateurGrand, t)
          StrictMath.exp(ax) / Math.sqrt(ax) * poly
        }
      }

      private fun construireFiltre(banc: ShortArray, facteur0: Double, taps: Int, alloc: Int, phases: Int, echelle: Int) {
        val pairs = phases % 2 == 0
        val nbPhases = if (pairs) phases / 2 + 1 else phases
        val coefs = DoubleArray(taps + 1)
        val sinus = DoubleArray(nbPhases)
        val millieu = (taps - 1) / 2
        val coupure = min(facteur0, 1.0)
        if (coupure == 1.0) {
          for (t in 0 until nbPhases) { sinus[t] = StrictMath.sin(t * Math.PI / phases) * (if (millieu and 1 != 0) 1.0 else -1.0) }
        }
        var poids0 = 0.0
        // Phase 0 must finish accumulating poids0 before its own normalisation loop runs. Every
        // phase is then scaled so that phase 0 sums to about 2^15.
        for (phase in 0 until nbPhases) {
          var sn = sinus[phase]
          for (prise in 0 until taps) {
            val m = (prise - millieu - phase.toDouble() / phases) * Math.PI * coupure
            val sinc = if (m == 0.0) 1.0 else if (coupure == 1.0) sn / m else StrictMath.sin(m) / m
            val ratio = m * 2.0 / (taps * coupure * Math.PI)
            val poids = sinc * bessel(Math.sqrt(max(1.0 - ratio * ratio, 0.0)) * BETA_KAISER)
            coefs[prise] = poids
            sn = -sn
            if (phase == 0) poids0 += poids // normalisation : coefficients de la première phase
          }
          for (prise in 0 until taps) {
            val valeur = sature(lrintf((coefs[prise] * echelle / poids0).toFloat()))
            banc[phase * alloc + prise] = valeur.toShort()
          }
          // nombre de phases pair : la seconde moitié est le miroir de la première
          if (pairs) {
            for (prise in 0 until taps) banc[(phases - phase) * alloc + taps - 1 - prise] = banc[phase * alloc + prise]
          }
        }
      }

      /** `lrintf` : arrondi à l'entier le plus proche, égalités vers le pair. */
      private fun lrintf(f: Float): Long = Math.rint(f.toDouble()).toLong()
    }
  }

  /** Tampon d'une voie, indexé en position absolue dans le flux. */
  class TamponVoie {
    var donnees = IntArray(16384)
    var base = 0 // position absolue de donnees[0]
    var fin = 0 // un au-delà du dernier échantillon (position absolue)

    fun ajouter(x: Int) { if (fin - base == donnees.size) donnees = donnees.copyOf(donnees.size * 2); donnees[fin - base] = x; fin++ }

    /**
     * Positions outside [base, fin) read as 0.
     */
    operator fun get(i: Int): Int { val k = i - base; return if (k in 0 until (fin - base)) donnees[k] else 0 }

    /** Insère en tête h échantillons réfléchis en miroir (donnees[h] … donnees[1]) et ramène la base à zéro. */
    fun prefixer(h: Int) {
      val n = fin - base
      val tab = IntArray(max(donnees.size, n + h + 1))
      for (k in 0 until h) tab[k] = donnees[h - k]
      System.arraycopy(donnees, 0, tab, h, n)
      donnees = tab; base = 0; fin = n + h
    }

    /** Réflexion miroir de la queue (position absolue). */
    fun refleter(r: Int) { val finInitiale = fin; for (i in 0 until r) ajouter(get(finInitiale - 1 - i)) }

    /** Libère les échantillons antérieurs à i dès que 8192 positions ont été consommées. */
    fun oublierAvant(i: Int) {
      val decalage = i - base
      // Compacting only after 8192 consumed positions spreads out the cost of the copy.
      if (decalage < 8192) return
      System.arraycopy(donnees, decalage, donnees, 0, fin - i)
      base = i
    }
  }

  init {
    require(frequence > 1000) { "fréquence invalide : $frequence" }
    require(canaux >= 1) { "canaux invalides : $canaux" }
  }

  private val voies = if (canaux == 2) 2 else 1
  private val filtre: Filtre? = if (frequence != SORTIE) Filtre.construire(SORTIE, frequence) else null

  private val tampons = Array(voies) { TamponVoie() }
  private var posEchantillon = 0 // position absolue du prochain échantillon d'entrée
  private var index = 0
  private var frac = 0
  private var amorce = false
  private var termine = false
  private var recu = 0L

  /** Ré-échantillonne n trames PCM16 entrelacées à partir de debut ; émet les sorties via [sortie]. */
  fun alimenter(pcm: ShortArray, debut: Int, n: Int, sortie: (ShortArray, Int) -> Unit) {
    check(!termine) { "flux déjà terminé" }
    if (n <= 0) return
    val filtre = filtre
    if (filtre == null) {
      val direct = ShortArray(n) { melange(pcm, debut + it * canaux) }
      sortie(direct, n)
      return
    }
    for (i in 0 until n) {
      val t = debut + i * canaux
      if (voies == 2) {
        tampons[0].ajouter(pcm[t].toInt()); tampons[1].ajouter(pcm[t + 1].toInt())
      } else if (canaux == 1) {
        tampons[0].ajouter(pcm[t].toInt())
      } else {
        var somme = 0; for (k in 0 until canaux) somme += pcm[t + k]
        // With more than two channels the samples are mixed to mono on input, and the integer
        // division truncates towards zero.
        tampons[0].ajouter(somme / canaux)
      }
    }
    recu += n
    rouler(filtre, sortie, false)
  }

  /** Fin de flux : drainage, réflexion miroir de la queue, puis dernier drainage. */
  fun terminer(sortie: (ShortArray, Int) -> Unit) {
    if (termine) return
    termine = true
    val filtre = filtre ?: return
    // Fewer than longueur + 1 samples were ever received, so nothing is produced.
    if (!amorce) return // filtre jamais amorcé : aucune sortie
    rouler(filtre, sortie, true)
    val tamponDispo = tampons[0].fin - posEchantillon
    // For example, with longueur 88 and 30 samples remaining, 15 samples are mirrored.
    val r = (min(tamponDispo, filtre.longueur) + 1) / 2
    for (t in tampons) t.refleter(r)
    rouler(filtre, sortie, true)
  }

  private fun melange(pcm: ShortArray, p: Int): Short = when (canaux) {
    1 -> pcm[p]
    // This is (a + b) / 2 rounded, for example 3 and 4 give 4.
    2 -> (((pcm[p] * 16384 + pcm[p + 1] * 16384 + 16384) shr 15).toShort())
    else -> { var s = 0; for (k in 0 until canaux) s += pcm[p + k]; (s / canaux).toShort() }
  }

  private fun rouler(f: Filtre, sortie: (ShortArray, Int) -> Unit, modeFin: Boolean) {
    if (!amorce) {
      // Priming needs longueur + 1 samples, because prefixer reads donnees[h] down to donnees[1].
      // The mirrored prefix of (longueur - 1) / 2 samples centres the first output on sample 0.
      if (tampons[0].fin < f.longueur + 1) return
      for (t in tampons) t.prefixer((f.longueur - 1) / 2)
      amorce = true
    }
    // In end mode only longueur real samples are required, and taps past fin read 0 through get.
    val prises = if (modeFin) f.longueur else f.prisesLues
    val fin = tampons[0].fin
    var out = ShortArray(256)
    var nOut = 0
    while (posEchantillon + prises <= fin) {
      val v = if (voies == 2) {
        (f.calculer(tampons[0], posEchantillon, index, frac) * 16384
          + f.calculer(tampons[1], posEchantillon, index, frac) * 16384 + 16384) shr 15
      } else f.calculer(tampons[0], posEchantillon, index, frac)
      // The callback receives this array together with nOut. Only the first nOut entries are
      // meaningful.
      if (nOut == out.size) out = out.copyOf(nOut * 2)
      out[nOut++] = v.toShort()
      frac += f.dstIncrMod; index += f.dstIncrDiv
      if (frac >= f.srcIncr) { frac -= f.srcIncr; index++ }
      // Each full turn of phases moves one input sample forward.
      while (index >= f.phases) { posEchantillon++; index -= f.phases }
    }
    for (t in tampons) t.oublierAvant(posEchantillon)
    if (nOut > 0) sortie(out, nOut)
  }

  companion object {
    const val SORTIE = 11025

    internal fun sature(v: Long): Int = if (v > Short.MAX_VALUE) Short.MAX_VALUE.toInt() else if (v < Short.MIN_VALUE) Short.MIN_VALUE.toInt() else v.toInt()
  }
}
