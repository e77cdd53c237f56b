package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * File de navigation de l'application.
 *
 * N'importe quel point de l'application demande une navigation par un appel simple,
 * [ouvrir], sur une destination type-safe. Les demandes sont exposees par [demandes] a
 * un consommateur qui les applique.
 *
 * Cette file porte plusieurs intentions, refletees par [Demande] :
 *  - [ouvrir] / [revenirA] servent la navigation utilisateur ;
 *  - [depuisExterieur] est reserve aux entrees pilotees de l'exterieur (intent, deep-link)
 *    et remplace le chemin courant.
 */
object Navigation {

  /** Une commande de navigation demandee par l'application. */
  sealed interface Demande {
    /** Navigation utilisateur vers une destination. */
    data class Ouvrir(val d: Destination) : Demande
    /** Retour a une destination precise. */
    data class RevenirA(val d: Destination) : Demande
    /** Basculement pilote de l'exterieur vers [chemin] (intent, deep-link). */
    data class Remplacer(val chemin: List<Destination>) : Demande
  }

  /** Canal illimite : [Channel.trySend] n'y perd aucune demande. */
  private val canal = Channel<Demande>(Channel.UNLIMITED)

  /** Flux des demandes ; capte par le consommateur pour les appliquer. */
  val demandes: Flow<Demande> = canal.receiveAsFlow()

  /** Contextes de retour apportes avec l'ouverture de la correction, par identifiant de fichier. */
  internal val infosAuRetour = ConcurrentHashMap<Long, DemandeInfos>()

  /** Serie de fichiers a enchainer dans l'ecran de correction, par identifiant de fichier. */
  internal val seriesCorriger = ConcurrentHashMap<Long, List<Long>>()

  /** Demande l'ouverture d'une destination (navigation utilisateur). */
  fun ouvrir(d: Destination) {
    // The result is ignored: with an unlimited buffer, trySend fails only on a closed channel.
    // Requests sent before any collection wait in the buffer.
    canal.trySend(Demande.Ouvrir(d))
  }

  /**
   * Shorthand for a Destination built from e alone.
   */
  fun ouvrir(e: Ecran) = ouvrir(Destination(e))

  /** Demande le retour a une destination precise (navigation utilisateur). */
  fun revenirA(d: Destination) {
    canal.trySend(Demande.RevenirA(d))
  }

  /** Basculement pilote de l'exterieur (intent, deep-link) : remplace le chemin par [chemin]. */
  fun depuisExterieur(vararg chemin: Destination) {
    canal.trySend(Demande.Remplacer(chemin.toList()))
  }

  /**
   * Ouvre la correction du [fichier] avec l'intention de le reconnaitre, ou de le rattacher
   * a [artiste] s'il est donne. [depuis] est le contexte de retour, null s'il n'y en a pas.
   */
  fun reconnaitre(fichier: Long, artiste: String? = null, depuis: DemandeInfos? = null) {
    // The intention is set on the draft before corriger sends the request; without artiste it is
    // Reconnaitre.
    BrouillonsCorriger.pour(fichier)
        .intention = artiste?.let(IntentionCorriger::Artiste) ?: IntentionCorriger.Reconnaitre
    corriger(fichier, depuis)
  }

  /** Ouverture de l'ecran de correction du [fichier] — voir [reconnaitre]. */
  fun corriger(fichier: Long, depuis: DemandeInfos? = null, serie: List<Long> = emptyList()) {
    // Both maps are keyed by file, so a later opening of the same file overwrites them; a null
    // depuis drops a context left by an earlier opening.
    if (depuis != null) infosAuRetour[fichier] = depuis else infosAuRetour.remove(fichier)
    // La serie est posee AVANT l'ouverture, et n'est gardee que si elle compte plus d'un
    // fichier ; sinon on retire celle qui pourrait rester.
    if (serie.size > 1) seriesCorriger[fichier] = serie else seriesCorriger.remove(fichier)
    // Sent last, so the consumer already finds this file's context and series.
    ouvrir(Destination.corriger(fichier))
  }
}

/**
 * Etat de navigation de l'application, conserve par [rememberSaveable] (Bundle).
 */
@Composable
fun rememberEtatNavigation(): EtatNavigation {
  // nouvelle runs only when no saved state is restored; otherwise sauvegarde rebuilds the state
  // from the Bundle.
  return rememberSaveable(saver = EtatNavigation.Sauvegarde) { EtatNavigation.nouvelle() }
}
