package fr.talraria.acemymusic.coeur

import kotlin.ranges.coerceIn

/**
 * Rate-limiter de l'API AcoustID : AU PLUS `parSeconde` requêtes par seconde, espacées d'un
 * intervalle PLANCHER ([intervalle] ms).
 *
 * Réservation pessimiste : chaque appelant reçoit sa date de départ et réserve le slot SUIVANT,
 * puis dort (hors verrou) jusqu'à sa date.
 *
 * Les horloges sont injectées : aucun branchement sur le vrai temps dans les tests.
 */
class CadenceAcoustid(
  private val horloge: () -> Long,
  private val dormir: (Long) -> Unit,
  parSeconde: Int = 3,
) {
  /**
   * Rounded up so the spacing never allows more than parSeconde per second: 3 gives (1000 + 2) / 3
   * = 334 ms.
   */
  private val intervalle: Long = (1000L + parSeconde - 1) / parSeconde

  /**
   * Long.MIN_VALUE means nothing reserved yet, so the first call leaves at once.
   */
  private var prochain: Long = Long.MIN_VALUE

  /**
   * Réserve le départ suivant et attend jusqu'à lui. La réservation se fait AVANT l'attente,
   * sous le verrou ; l'attente se fait hors du verrou.
   */
  fun attendre() {
    val attente = synchronized(this) {
      val maintenant = horloge()
      val depart = if (prochain == Long.MIN_VALUE) maintenant else maxOf(maintenant, prochain)
      prochain = depart + intervalle
      depart - maintenant
    }
    // Sleeping outside the lock lets other callers reserve their slots meanwhile.
    if (attente > 0) dormir(attente)
  }

  /**
   * Reporte le prochain départ autorisé d'au moins [secondes] (bornées entre 1 s et 1 h) à partir
   * de maintenant. S'applique à TOUS les appelants via le slot partagé.
   */
  @Synchronized
  fun reporter(secondes: Long) {
    // A later existing reservation is kept, and the unset marker counts as 0. A request of 0 s
    // becomes 1 s.
    prochain = maxOf(
      prochain.takeIf { it != Long.MIN_VALUE } ?: 0L,
      horloge() + secondes.coerceIn(1L, 3_600L) * 1000L,
    )
  }
}
