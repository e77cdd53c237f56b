/*
 * Cross-fades Ma Radio tracks using a second ExoPlayer, the helper, that replays the end of the
 * outgoing track while the main player moves on to the next one. surMorceau runs on each track
 * change: it may move the best-matching candidate to the head of the queue, then restarts a
 * polling job. That job trims silent or spoken openings from the next item and recomputes the
 * plan. When the plan calls for it, the job either makes a dry cut or calls lancer. lancer aligns
 * the helper with the main player, hands the audio over to it, switches the main player to the
 * incoming track, optionally aligns the beat phase, then fades between the two. The jobs
 * surveillance, transition and retour and the flags monteeAttendue and parUtilisateur are shared
 * state; avantSaut, effacer, abandonner, arreterPourRadio and liberer tear this state down or
 * rearm it.
 */
package fr.talraria.acemymusic.lecture

import android.content.Context
import android.os.Process
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import fr.talraria.acemymusic.coeur.AnalyseMorceau
import fr.talraria.acemymusic.coeur.AnalyseSon
import fr.talraria.acemymusic.coeur.ApprentissageSaut
import fr.talraria.acemymusic.coeur.CaleTempo
import fr.talraria.acemymusic.coeur.CorrectionPhase
import fr.talraria.acemymusic.coeur.CoupeElement
import fr.talraria.acemymusic.coeur.DepartFondu
import fr.talraria.acemymusic.coeur.Enchainement
import fr.talraria.acemymusic.coeur.FileAttente
import fr.talraria.acemymusic.coeur.FinSeche
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.PassagesParles
import fr.talraria.acemymusic.coeur.PisteEnchainement
import fr.talraria.acemymusic.coeur.Plan
import fr.talraria.acemymusic.coeur.PlanDuJournal
import fr.talraria.acemymusic.coeur.PlanEnchainement
import fr.talraria.acemymusic.coeur.PlanSuivant
import fr.talraria.acemymusic.coeur.ReglagesEnchainement
import fr.talraria.acemymusic.coeur.RegleEnchainement
import fr.talraria.acemymusic.coeur.SautsMaRadio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.Locale

/** Volume plein. */
private const val PLEIN = 1.0f

/**
 * Enchaînement automatique de Ma Radio : fondu enchaîné entre le lecteur principal et
 * un second lecteur (l'appoint) qui rejoue la fin du morceau sortant, calage de phase
 * et montée de volume après un saut.
 */
class FonduMaRadio(
    private val context: Context,
    private val scope: CoroutineScope,
    private val lecteurPrincipal: () -> ExoPlayer,
    private val reglages: StateFlow<ReglagesEnchainement>,
    private val analyse: (MediaItem?) -> AnalyseMorceau?,
    private val bloque: () -> Boolean = { false },
    private val analyseSon: (MediaItem?) -> AnalyseSon.Resultat? = { null },
    private val finRapideDe: (MediaItem?) -> Double? = { null },
    private val passagesParles: (MediaItem) -> PassagesParles.Resultat? = { null },
    /** Tempo annoncé pour l'enchaînement en cours, null hors transition. */
    internal val surEnchainementCale: (Int?) -> Unit = { },
    /** Vrai d'un morceau qui ne s'enchaîne jamais par fondu. */
    private val estLong: (MediaItem?) -> Boolean = { false },
) {
    // Built lazily by lecteurAppoint and reused by every transition and by effacer; only liberer
    // releases it and sets it back to null.
    private var appoint: ExoPlayer? = null
    // Optional hook called once the outgoing side is silent, with the outgoing item and the
    // expected incoming item; a positive result is a wait in ms before the incoming track starts,
    // while null, exceptions and values of zero or less mean no wait.
    var avantEntrant: ((MediaItem?, MediaItem?) -> Long?)? = null
    // Only planSuivant writes it, setting "long" when estLong excludes either neighbour; lancer
    // copies it when a transition starts.
    private var derniereRaison: String? = null
    // Set by avantSaut and effacer after they mute the main player; the next appliquerGain
    // consumes it to start monter, and abandonner and arreterPourRadio clear it.
    private var monteeAttendue = false
    // When set, it supplies the helper's audio processor and the loudness and peak values written
    // to the journal by planSuivant.
    internal var normalisation: NormalisationLecture? = null

    /** Vrai quand le changement de morceau vient d'un geste de l'utilisateur. */
    @Volatile private var parUtilisateur = false
    // Job of ramenerVitesse; it is cancelled before a new transition starts, by abandonner,
    // effacer, arreterPourRadio and liberer.
    private var retour: Job? = null
    // Polling job started by surveiller; there is at most one, because surveiller cancels the
    // previous one before launching.
    private var surveillance: Job? = null
    // Holds either the crossfade job of lancer or the volume rise of monter; enCours and
    // appliquerGain look at whether it is active.
    private var transition: Job? = null

    /** Apprentissage de la latence des sauts de correction de phase. */
    private val latenceSaut = ApprentissageSaut()

    /** Morceaux déjà recoupés, clé « mediaId@début ». */
    private val recoupes = HashSet<String>()

    /** Avance donnée à l'appoint au démarrage, apprise sur les derniers écarts. */
    private var retardAppoint = 80L
    // Holds at most seven learned delays; noterRetard recomputes retardAppoint as their median
    // after each addition.
    private val retardsVus = ArrayDeque<Long>()
    // Length of the volume rise in monter: avantSaut sets it from its argument (200 ms by default)
    // and effacer resets it to 220 ms.
    private var dureeMontee = 220L

    /** Le lecteur principal : relu à chaque usage, jamais gardé. */
    internal val principal: ExoPlayer
        get() = lecteurPrincipal()

    // True during a crossfade and also during a monter rise, because both jobs are stored in
    // transition.
    val enCours: Boolean
        get() = transition?.isActive == true

    // Reads the main player's current item on every call, so the answer follows any change to the
    // queue.
    internal fun maRadio(): Boolean = MaRadio.estMaRadio(principal.currentMediaItem?.mediaId)

    private fun lecteurAppoint(): ExoPlayer {
        // Returns the same instance every time, so a transition and effacer never run two helpers
        // at once.
        appoint?.let { return it }
        val audio = normalisation?.nouveau()
        // RendusSonie receives the processor created by normalisation, or null when normalisation
        // is absent.
        val lecteur = ExoPlayer.Builder(context, RendusSonie(context, audio))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                false,
            )
            .build()
        appoint = lecteur
        // Attaches the processor only when one was actually created, so the helper's level matches
        // the normalised main player.
        if (audio != null) normalisation?.attacher(lecteur, audio)
        return lecteur
    }

    // Skips reordering while a transition is active, so the queue stays as the transition expects;
    // the watch loop restarts either way.
    fun surMorceau() {
        if (!enCours) reordonner()
        surveiller()
    }

    /** Remonte en tête de file le candidat qui s'enchaîne le mieux avec le morceau courant. */
    private fun reordonner() {
        // Reordering needs fades enabled, a Ma Radio item, and either musical order or tempo
        // choice turned on.
        val r = reglages.value
        if (!r.enchainer || !maRadio() || !(r.ordreMusical || r.choisitParTempo)) return
        if (LectureChezMoi.est(principal.currentMediaItem?.mediaId)) return
        val courant = principal.currentMediaItem
        val analyseCourant = analyse(courant)
        val index = principal.currentMediaItemIndex
        // Looks at no more than five items after the current one: indices index+1 up to index+5.
        val debut = index + 1
        val demandes = (debut until minOf(principal.mediaItemCount, index + 6))
            .map { principal.getMediaItemAt(it).demandeALaMain() }
        // fin is the exclusive end of the free window. Example: index 3 and fenetreLibre returning
        // 3 give debut 4 and fin 7, so the candidates are items 4, 5 and 6.
        val fin = FileAttente.fenetreLibre(demandes, 5) + debut
        // Fewer than two candidates leaves nothing to choose between.
        if (index + 2 > fin) return
        val candidats = (debut until fin).map { principal.getMediaItemAt(it) }
        // Musical order takes precedence over tempo when both settings are on.
        val choix = if (r.ordreMusical) {
            // A missing artist becomes an empty string for both the current item and each
            // candidate.
            val artiste = courant?.mediaMetadata?.artist?.toString() ?: ""
            PlanEnchainement.choisir(
                candidats.map {
                    PlanEnchainement.rang(r.style, analyseCourant, artiste, analyse(it), it.mediaMetadata.artist?.toString() ?: "")
                },
            )
        } else {
            // Without a tempo for the current track, the queue stays unchanged.
            val bpm = bpmDe(courant) ?: return
            Enchainement.choisirSuivant(bpm, candidats.map { bpmDe(it) })
        }
        // choix is an index into candidats; 0 means the best candidate is already first, otherwise
        // it is moved to right after the current track.
        if (choix > 0) principal.moveMediaItem(choix + debut, debut)
    }

    // The sound analysis takes priority; the track analysis is used only when the sound analysis
    // gives no tempo.
    private fun bpmDe(item: MediaItem?): Double? = analyseSon(item)?.bpm ?: analyse(item)?.bpm

    // Clip start offset in ms, 0 when there is none; it converts source-time values from the
    // analyses into player positions.
    private fun coupe(item: MediaItem?): Long = item?.clippingConfiguration?.startPositionMs ?: 0L

    // Called on every poll and by planSaut; it returns null when the duration is unknown, there is
    // no next item, or either item is long, and it journals every plan it computes.
    private fun planSuivant(): Plan? {
        val duree = principal.duration
        if (duree == C.TIME_UNSET) return null
        if (!principal.hasNextMediaItem()) {
            // In the last 15 s with no next item, the absence is journalled on each poll, so it is
            // logged roughly once per second.
            if (duree - principal.currentPosition < 15_000L) JournalEnchainements.suivantAbsent()
            return null
        }
        val courant = principal.currentMediaItem
        val suivant = principal.getMediaItemAt(principal.nextMediaItemIndex)
        if (estLong(courant) || estLong(suivant)) {
            derniereRaison = "long"
            return null
        }
        val r = reglages.value
        val pisteSortante = piste(courant)
        val pisteEntrante = piste(suivant)
        val plan = PlanSuivant.choisir(r, pisteSortante, pisteEntrante, duree)
        // The end is given in source time: a clip start of 5000 ms plus a duration of 180000 ms
        // gives 185000. Without normalisation, the boost ceiling is 12.0.
        JournalEnchainements.plan(
            courant?.mediaId ?: "",
            suivant.mediaId,
            PlanDuJournal.depuis(
                r,
                pisteSortante,
                pisteEntrante,
                pisteSortante.coupeMs + duree,
                plan,
                PlanSuivant.raison(r, pisteSortante, pisteEntrante, duree),
                normalisation?.sonie(courant),
                normalisation?.sonie(suivant),
                normalisation?.cibleSiActive(),
                plafondBoostDb = normalisation?.plafondBoost() ?: 12.0,
                creteSortant = normalisation?.crete(courant),
                creteEntrant = normalisation?.crete(suivant),
            ),
            r.mode.code,
            r.style.name.lowercase(Locale.ROOT),
        )
        return plan
    }

    /** Coupe le début du morceau suivant au premier son réel (blancs, passages parlés). */
    private fun recouperSuivant() {
        // Trimming applies only when blanks or spoken parts are enabled, no transition is running
        // and a next item exists.
        if (!(reglages.value.blancs || reglages.value.passagesParles) || enCours || !principal.hasNextMediaItem()) return
        val index = principal.nextMediaItemIndex
        val suivant = principal.getMediaItemAt(index)
        val debut = debutReel(suivant) ?: return
        val cle = suivant.mediaId + "@" + debut
        // Skips a start that is not later than the current clip start, or a key already handled;
        // because the key includes the start, a different start for the same mediaId is applied
        // again.
        if (debut <= coupe(suivant) || cle in recoupes) return
        // The key is recorded before the replacement, so a replacement that fails is not retried
        // for the same start.
        recoupes.add(cle)
        // Rebuilds the existing clipping configuration, so only its start position changes.
        val coupe = suivant.clippingConfiguration.buildUpon().setStartPositionMs(debut).build()
        // Any exception from replaceMediaItem is swallowed.
        runCatching {
            principal.replaceMediaItem(index, suivant.buildUpon().setClippingConfiguration(coupe).build())
        }
    }

    private fun debutReel(item: MediaItem): Long? {
        // Long items are never trimmed.
        if (estLong(item)) return null
        val blanc = if (reglages.value.blancs) {
            (analyseSon(item)?.debut ?: analyse(item)?.debut)?.let { Math.round(it * 1000) }
        } else {
            null
        }
        // Results of zero or less are discarded, so null means there is nothing to trim.
        return CoupeElement.debutMs(blanc, passagesParles(item))?.takeIf { it > 0L }
    }

    // Groups the clip start, both analyses, the genre and a quick end estimate for PlanSuivant.
    private fun piste(item: MediaItem?): PisteEnchainement =
        PisteEnchainement(coupe(item), analyse(item), analyseSon(item), item?.mediaMetadata?.genre?.toString(), finRapide(item))

    /** Fin estimée à la volée, seulement quand aucune analyse ne la donne. */
    private fun finRapide(item: MediaItem?): Double? =
        if (analyseSon(item) == null && analyse(item)?.fin == null) finRapideDe(item) else null

    /** Guette le moment de lancer l'enchaînement du morceau courant. */
    private fun surveiller() {
        // The previous loop is cancelled, so only one watcher polls the current track.
        surveillance?.cancel()
        surveillance = scope.launch {
            // The loop ends only through return@launch after a launch decision, or through
            // cancellation.
            while (true) {
                val r = reglages.value
                recouperSuivant()
                val plan = planSuivant()
                // A plan with a rule but a duration of zero or less means a dry cut with no fade.
                val sec = plan?.regle != null && plan.dureeMs <= 0L
                if (sec && maRadio() && principal.isPlaying && !enCours && !bloque()) {
                    val courant = principal.currentMediaItem
                    // An end of C.TIME_END_OF_SOURCE counts as no clip end.
                    val fin = courant?.clippingConfiguration?.endPositionMs?.takeIf { it != C.TIME_END_OF_SOURCE }
                    val bascule = FinSeche.bascule(plan!!.regle!!.fin, coupe(courant), fin)
                    if (bascule != null) {
                        val reste = bascule - principal.currentPosition
                        // Within 60 ms of the cut point, it skips to the next item unless more
                        // than 2 s have passed. Example: a cut at 182000 and a position of 181950
                        // leave 50 ms, so it seeks. A position of 184500 leaves -2500, so it
                        // waits.
                        if (reste <= 60L) {
                            if (reste > -2000L && principal.hasNextMediaItem()) {
                                JournalEnchainements.enchainementSec()
                                principal.seekToNextMediaItem()
                            }
                            delay(1000L)
                            continue
                        }
                        // Wakes about 50 ms before the cut, sleeping between 20 and 1000 ms; with
                        // 400 ms left, it sleeps 350 ms.
                        delay((reste - 50).coerceIn(20L, 1000L))
                        continue
                    }
                }
                // A fade needs fades enabled and a plan that has a rule, a tempo fit or a
                // fallback, or else a fonduS setting that is not at or below zero; a dry plan
                // never fades.
                if (r.enchainer &&
                    (plan?.regle != null || plan?.calage != null || plan?.repli == true || !(r.fonduS <= 0.0)) &&
                    !sec && maRadio() && principal.isPlaying && !enCours && !bloque() && plan != null
                ) {
                    // The helper gets a head start before the fade: 4.5 s when the tempo is
                    // fitted, 3.5 s otherwise, leaving time for alignment.
                    val avance = if (plan.calage != null) 4500L else 3500L
                    // Converts the fade start from source time to player position, minus the head
                    // start. Example: 170000 minus a 2000 ms clip start minus 3500 gives 164500.
                    val depart = plan.debutFonduMs - coupe(principal.currentMediaItem) - avance
                    val reste = depart - principal.currentPosition
                    // Once within 3.5 s, it launches unless more than 500 ms late, and the loop
                    // ends in both cases; a missed window is only retried after the next
                    // surMorceau.
                    if (reste <= 3500L) {
                        if (reste > -500L) lancer(depart, plan)
                        return@launch
                    }
                    // Aims to wake about 3.5 s before the start, clamped to 200–1000 ms. Example:
                    // 5000 ms left gives 1500, clamped to 1000.
                    delay((reste - 3000L - 500).coerceIn(200L, 1000L))
                    continue
                }
                delay(1000L)
            }
        }
    }

    // Mutes the main player ahead of a user skip and arms the rise for the following
    // appliquerGain; polling stays stopped until the next surMorceau.
    fun avantSaut(monteeMs: Long = 200L) {
        JournalEnchainements.sautManuel()
        parUtilisateur = true
        surveillance?.cancel()
        transition?.cancel()
        abandonner()
        principal.volume = 0f
        dureeMontee = monteeMs
        monteeAttendue = true
    }

    fun planSaut(): SautsMaRadio.Companion.Saut {
        val plan = planSuivant()
        // With no plan, both durations passed to SautsMaRadio are null.
        return plan?.let { SautsMaRadio.saut(it.dureeMs, it.departEntrantMs) } ?: SautsMaRadio.saut(null, null)
    }

    // Fades the main player from its current volume to 0 over dureeMs and suspends until the fade
    // ends.
    suspend fun sortieManuelle(dureeMs: Long) {
        surveillance?.cancel()
        transition?.cancel()
        abandonner()
        val volume = principal.volume
        rampe(dureeMs) { principal.volume = volume * it }
    }

    // Read-and-clear of the user flag; @Volatile makes a write from another thread visible here.
    fun lireParUtilisateur(): Boolean {
        val valeur = parUtilisateur
        parUtilisateur = false
        return valeur
    }

    fun appliquerGain() {
        // When a rise is armed but the item is not Ma Radio, the flag stays armed and the volume
        // goes straight to 1 if no transition is active.
        if (monteeAttendue && maRadio()) {
            monter()
        } else if (transition?.isActive != true) {
            principal.volume = 1f
        }
    }

    /** Garde les sept derniers retards appris ; l'avance de l'appoint en est la médiane. */
    private fun noterRetard(avance: Long, ecart: Long) {
        // Each sample comes from the lead measured before play and the offset measured afterwards.
        retardsVus.addLast(Enchainement.retardAppris(avance, ecart))
        while (retardsVus.size > 7) retardsVus.removeFirst()
        retardAppoint = Enchainement.retardMedian(retardsVus)
    }

    /** Écart médian de position entre [a] et le lecteur principal, sur 25 mesures. */
    private suspend fun ecart(a: ExoPlayer): Long {
        // 25 samples taken 12 ms apart (about 288 ms); after sorting, index 12 is the median, so a
        // few bad readings are ignored. A positive result means the helper is ahead.
        val mesures = LongArray(25)
        for (i in mesures.indices) {
            mesures[i] = a.currentPosition - principal.currentPosition
            if (i < mesures.lastIndex) delay(12L)
        }
        mesures.sort()
        return mesures[12]
    }

    // positionMs is the main player position at which the helper takes over; fonduMs is the
    // planned fade length before any shortening.
    private fun lancer(positionMs: Long, plan: Plan) {
        val fonduMs = plan.dureeMs
        val decisionExecutee = derniereRaison
        // A speed return still running from the previous transition is cancelled.
        retour?.cancel()
        JournalEnchainements.fonduDemarre()
        transition = scope.launch {
            val sortant = principal.currentMediaItem ?: return@launch
            val id = sortant.mediaId
            // The outgoing speed is read once; the helper copies it, and the fade length is
            // converted with it.
            val vitesse = principal.playbackParameters.speed
            // Every wait below checks that the same outgoing item is still playing, and aborts the
            // transition otherwise.
            val toujours = { principal.currentMediaItem?.mediaId == id && principal.isPlaying }
            val appoint = lecteurAppoint()

            // Prépare l'appoint muet sur le morceau sortant et le lance quand le principal atteint [cible].
            suspend fun demarrer(cible: Long): Long? {
                appoint.stop()
                appoint.setMediaItem(sortant)
                appoint.volume = 0f
                appoint.playWhenReady = false
                appoint.setPlaybackSpeed(vitesse)
                appoint.prepare()
                // The helper starts ahead by the learned delay to make up for its startup lag: a
                // target of 160000 with a delay of 80 gives a seek to 160080.
                appoint.seekTo(cible + retardAppoint)
                val limitePret = SystemClock.elapsedRealtime() + 2500
                // Gives the helper up to 2.5 s to become ready; otherwise demarrer returns null
                // and lancer abandons.
                while (appoint.playbackState != Player.STATE_READY && SystemClock.elapsedRealtime() < limitePret) {
                    delay(10L)
                }
                if (appoint.playbackState != Player.STATE_READY) return null
                // Polls every 2 ms until the main player reaches the target, so the helper starts
                // close to it.
                while (toujours() && principal.currentPosition < cible) delay(2L)
                if (!toujours()) return null
                // The lead before play is kept so noterRetard can learn from it together with the
                // offset measured afterwards.
                val avance = appoint.currentPosition - principal.currentPosition
                appoint.play()
                evenement("appoint lancé (muet)")
                val lance = SystemClock.elapsedRealtime()
                // Waits up to 500 ms for playback to start, then lets it settle for 200 ms before
                // measuring.
                while (!appoint.isPlaying && SystemClock.elapsedRealtime() - lance < 500L) delay(5L)
                delay(200L)
                return avance
            }

            val debut = SystemClock.elapsedRealtime()
            // Deadline in wall-clock time: the time left until positionMs plus 1.5 s. Example:
            // positionMs 164500 at position 160000 gives now plus 6000.
            val limite = positionMs - principal.currentPosition + debut + 1500L
            // The first attempt aims 3 s before the handover, but always at least 200 ms ahead of
            // the current position.
            var cible = (positionMs - 3000L).coerceAtLeast(principal.currentPosition + 200)
            val ecarts = ArrayList<Long>()
            var essais = 0
            var rattrapages = 0
            var mesure = 0L
            while (true) {
                essais++
                val avance = demarrer(cible)
                if (avance == null) {
                    abandonner()
                    return@launch
                }
                mesure = ecart(appoint)
                // When the offset already looks close enough for a swap, it is measured again
                // after 150 ms to confirm.
                if (Enchainement.echangeSur(mesure)) {
                    delay(150L)
                    mesure = ecart(appoint)
                }
                ecarts.add(mesure)
                // Every attempt updates retardAppoint, so later starts use a better lead.
                noterRetard(avance, mesure)
                var vise = Enchainement.rattrapageVise(mesure)
                // Rattrapage de l'écart en accélérant ou ralentissant brièvement l'appoint.
                while (vise != null && toujours() && SystemClock.elapsedRealtime() + vise.second + 450 < limite) {
                    // The speed is changed by the factor for the given number of ms, then set back
                    // to the outgoing speed.
                    appoint.setPlaybackSpeed((vitesse * vise.first).toFloat())
                    delay(vise.second)
                    appoint.setPlaybackSpeed(vitesse)
                    delay(200L)
                    mesure = ecart(appoint)
                    if (Enchainement.echangeSur(mesure)) {
                        delay(150L)
                        mesure = ecart(appoint)
                    }
                    ecarts.add(mesure)
                    rattrapages++
                    vise = Enchainement.rattrapageVise(mesure)
                }
                // Holds the good alignment until positionMs, measuring again only while more than
                // 150 ms away, then takes a final reading.
                if (Enchainement.echangeSur(mesure)) {
                    while (toujours() && principal.currentPosition < positionMs && Enchainement.echangeSur(mesure)) {
                        delay(if (positionMs - principal.currentPosition > 150L) 100L else 5L)
                        if (positionMs - principal.currentPosition > 150L) mesure = ecart(appoint)
                    }
                    if (!toujours()) {
                        abandonner()
                        return@launch
                    }
                    mesure = ecart(appoint)
                    if (Enchainement.echangeSur(mesure)) break
                    ecarts.add(mesure)
                }
                // Otherwise the helper restarts 200 ms ahead while time remains; at the deadline,
                // lancer goes on with the last reading.
                if (SystemClock.elapsedRealtime() + 450 <= limite) {
                    cible = 200 + principal.currentPosition
                    continue
                }
                break
            }

            if (!toujours() || !appoint.isPlaying) {
                abandonner()
                return@launch
            }
            // The helper takes over either when it is close enough or when echangeDevant accepts
            // the measured offset.
            val echange = Enchainement.echangeSur(mesure) || Enchainement.echangeDevant(mesure)
            if (echange) {
                // L'appoint reprend le morceau sortant pendant que le principal passe au suivant.
                val debutEchange = SystemClock.elapsedRealtime()
                while (true) {
                    val t = (SystemClock.elapsedRealtime() - debutEchange).toDouble() / 120L
                    if (t >= 1.0) break
                    val (gainPrincipal, gainAppoint) = Enchainement.gains(t)
                    principal.volume = gainPrincipal.toFloat()
                    appoint.volume = gainAppoint.toFloat()
                    delay(10L)
                }
                appoint.volume = 1f
            } else {
                // Without a swap, the helper stays muted and the main player fades out alone, so
                // the outgoing tail is not heard during the fade.
                appoint.volume = 0f
                val debutBaisse = SystemClock.elapsedRealtime()
                while (true) {
                    val t = (SystemClock.elapsedRealtime() - debutBaisse).toDouble() / 120L
                    if (t >= 1.0) break
                    principal.volume = Enchainement.gains(t).first.toFloat()
                    delay(10L)
                }
            }

            // The main player is silent before it changes items.
            principal.volume = 0f
            val indexSuivant = principal.nextMediaItemIndex.takeIf { it != C.INDEX_UNSET }
            val entrantPrevu = indexSuivant?.let { principal.getMediaItemAt(it) }
            // An exception in the hook counts as no wait.
            val attente = runCatching { avantEntrant?.invoke(sortant, entrantPrevu) }.getOrNull() ?: 0L
            if (attente > 0L) {
                evenement("virgule lancée, entrant dans $attente ms")
                delay(attente)
                // After the wait, the transition aborts if playback was paused or the item is no
                // longer Ma Radio.
                if (!principal.playWhenReady || !maRadio()) {
                    abandonner()
                    return@launch
                }
            }

            val r = reglages.value
            // The remaining time of the outgoing track, measured before the switch.
            val resteSortant = principal.duration.takeIf { it != C.TIME_UNSET }?.let { it - principal.currentPosition }
            val lance = SystemClock.elapsedRealtime()
            evenement(
                (if (echange) "copies échangées (écart " else "sans échange (écart ") + mesure + " ms), entrant lancé",
            )
            val indexEntrant = principal.nextMediaItemIndex
            val entrantAttendu = principal.getMediaItemAt(indexEntrant)
            // The incoming start is converted from source time to the player position; only
            // positive values are used. 12000 with a 2000 clip start gives a seek to 10000; with a
            // 12000 clip start, it plays from the beginning.
            val depart = plan.departEntrantMs?.let { it - coupe(entrantAttendu) }?.takeIf { it > 0L }
            // Lateness of the switch relative to positionMs; it is written to the journal.
            var ecartDepart = principal.currentPosition - positionMs
            JournalEnchainements.basculeAutomatique()
            if (depart != null) {
                principal.seekTo(indexEntrant, depart)
            } else {
                principal.seekToNextMediaItem()
            }
            val entrant = principal.currentMediaItem
            // A rule forces speed 1.0, a tempo fit uses the plan's speed, and otherwise the speed
            // comes from both tempos.
            val vitesseEntrant = when {
                plan.regle != null -> 1.0
                plan.calage != null -> plan.vitesseEntrant
                else -> Enchainement.vitesseEntrante(analyse(sortant)?.bpm, analyse(entrant)?.bpm, r.suitTempo)
            }
            val vitesseCible = vitesseEntrant.toFloat()
            if (principal.playbackParameters.speed != vitesseCible) principal.setPlaybackSpeed(vitesseCible)
            val bascule = SystemClock.elapsedRealtime()
            // Waits up to 2 s for the incoming track; the wait time is journalled.
            val limitePret = 2000 + bascule
            while (principal.playbackState != Player.STATE_READY && SystemClock.elapsedRealtime() < limitePret) {
                delay(10L)
            }
            val attentePret = SystemClock.elapsedRealtime() - bascule
            val debutFondu = plan.debutFonduMs - coupe(sortant)
            // Phase alignment needs the swap, because it measures against the helper playing the
            // outgoing track; jusqua is passed only with a tempo fit.
            val mesuresPhase = if (plan.calerPhase && echange) {
                calerPhase(
                    appoint,
                    sortant,
                    entrant,
                    vitesse.toDouble(),
                    vitesseEntrant,
                    plan.calage,
                    debutFondu.takeIf { plan.calage != null },
                )
            } else {
                emptyList()
            }

            // Subtracts the time spent since the switch: 8000 ms left with 3000 ms spent gives
            // 5000.
            val resteAjuste = if (principal.duration != C.TIME_UNSET && resteSortant != null) {
                resteSortant - (SystemClock.elapsedRealtime() - bascule)
            } else {
                null
            }
            // The fade lasts the planned length or the remaining time, whichever is shorter, but
            // at least 500 ms, converted to wall-clock time at the outgoing speed.
            val duree = Enchainement.dureeMurale(
                minOf(fonduMs, resteAjuste ?: resteSortant ?: fonduMs).coerceAtLeast(500L),
                vitesse.toDouble(),
            )
            val tempsProcesseur = Process.getElapsedCpuTime()
            surEnchainementCale(CaleTempo.tempoAnnonce(plan))
            // With a tempo fit, the lateness is measured again from the helper's position against
            // the fade start.
            if (plan.calage != null && echange && appoint.isPlaying) {
                ecartDepart = DepartFondu.ecartMs(appoint.currentPosition, debutFondu)
            }
            val debutFonduReel = SystemClock.elapsedRealtime()
            // Applies gains every 20 ms and aborts if playback pauses or leaves Ma Radio.
            while (true) {
                val t = (SystemClock.elapsedRealtime() - debutFonduReel) / duree.toDouble()
                if (t >= 1.0) break
                if (!principal.playWhenReady || !maRadio()) {
                    abandonner()
                    return@launch
                }
                val regle = plan.regle
                // A rule scales t by its overlap before computing gains; otherwise the default
                // curve is used.
                val (gainSortant, gainEntrant) = regle?.let { RegleEnchainement.gains(t * it.chevauchement, it) }
                    ?: Enchainement.gains(t)
                if (echange) appoint.volume = gainSortant.toFloat()
                principal.volume = gainEntrant.toFloat()
                delay(20L)
            }
            // The helper ends silent and emptied, and the main player ends at full volume.
            appoint.volume = 0f
            principal.volume = 1f
            appoint.stop()
            appoint.clearMediaItems()
            evenement("fin du fondu, appoint arrêté")
            // After a tempo fit, the speed returns to 1 gradually and the fit is cleared at the
            // end; otherwise it is cleared now.
            if (plan.calage != null) {
                ramenerVitesse(vitesseEntrant)
            } else {
                surEnchainementCale(null)
            }
            val dureePrevue = Enchainement.dureeMurale(fonduMs, vitesse.toDouble())
            JournalEnchainements.fonduExecute(duree, ecartDepart, attentePret)
            if (duree.toDouble() < dureePrevue * 0.95) {
                val raccourci = " — RACCOURCI à " + duree * 100 / dureePrevue +
                    " % : reste du morceau trop court après le calage"
            }
        }
    }

    /** Efface le morceau en cours avant le chargement d'une nouvelle file. */
    suspend fun effacer(): Boolean {
        // Does nothing and returns false unless a Ma Radio track is playing.
        if (!maRadio() || !principal.isPlaying) return false
        JournalEnchainements.sautManuel()
        surveillance?.cancel()
        transition?.cancel()
        retour?.cancel()
        val volume = principal.volume
        // When the helper is playing mid-transition, both players fade out together over 400 ms.
        val enJeu = appoint?.takeIf { it.isPlaying }
        if (enJeu != null) {
            val volumeAppoint = enJeu.volume
            rampe(400L) {
                principal.volume = volume * it
                enJeu.volume = volumeAppoint * it
            }
            arreterAppoint()
        } else {
            // Otherwise the current track is restarted on the helper; if that fails, the main
            // player fades alone.
            val repris = reprendreSurAppoint()
            if (repris == null) {
                rampe(400L) { principal.volume = volume * it }
            } else {
                // A 30 ms hand-off moves the sound to the helper at the main player's previous
                // volume.
                rampe(30L) {
                    principal.volume = volume * it
                    repris.volume = volume * (1 - it)
                }
                principal.volume = 0f
                // The helper's 400 ms fade runs in its own job, so effacer returns without waiting
                // for it.
                val finAppoint: suspend CoroutineScope.() -> Unit = {
                    rampe(400L) { repris.volume = volume * it }
                    arreterAppoint()
                }
                // Also runs on cancellation: it stops the helper if it is still the same player
                // and still audible.
                scope.launch(block = finAppoint).invokeOnCompletion {
                    if (appoint === repris && repris.volume > 0f) arreterAppoint()
                }
            }
        }
        // Prepares the next queue: muted, speed 1, a 220 ms rise armed, and the change marked as
        // the user's.
        principal.volume = 0f
        principal.setPlaybackSpeed(1f)
        dureeMontee = 220L
        monteeAttendue = true
        parUtilisateur = true
        evenement("effacé avant la nouvelle file")
        return true
    }

    /** Applique une courbe de baisse de 1 à 0 sur [dureeMs]. */
    internal suspend fun rampe(dureeMs: Long, appliquer: (Float) -> Unit) {
        // t is elapsed time over dureeMs, and gainCourt shapes it; the final 0 guarantees the end
        // value whatever the timing. 400 ms gives about 40 steps.
        val debut = SystemClock.elapsedRealtime()
        while (true) {
            val t = (SystemClock.elapsedRealtime() - debut).toDouble() / dureeMs
            if (t >= 1.0) break
            appliquer(Enchainement.gainCourt(t, true).toFloat())
            delay(10L)
        }
        appliquer(0f)
    }

    // Keeps the instance so lecteurAppoint can reuse it.
    internal fun arreterAppoint() {
        appoint?.let {
            it.volume = 0f
            it.stop()
            it.clearMediaItems()
        }
    }

    /** Relance le morceau courant sur l'appoint, muet et aligné, pour l'effacer en douceur. */
    private suspend fun reprendreSurAppoint(): ExoPlayer? {
        val courant = principal.currentMediaItem ?: return null
        val lecteur = lecteurAppoint()
        lecteur.stop()
        lecteur.setMediaItem(courant)
        lecteur.volume = 0f
        lecteur.playWhenReady = false
        lecteur.setPlaybackSpeed(principal.playbackParameters.speed)
        lecteur.prepare()
        // Aims 300 ms ahead; the seek adds the learned delay plus 15 ms. Example: position 50000
        // with a delay of 80 gives a target of 50300 and a seek to 50395.
        val cible = principal.currentPosition + 300
        lecteur.seekTo(retardAppoint + cible + 15L)
        val limite = SystemClock.elapsedRealtime() + 1200
        // The helper gets 1.2 s to become ready, otherwise it is stopped and null is returned.
        while (lecteur.playbackState != Player.STATE_READY && SystemClock.elapsedRealtime() < limite) delay(10L)
        if (lecteur.playbackState != Player.STATE_READY) {
            arreterAppoint()
            return null
        }
        // Waits for the main player to reach the target, for at most 500 ms beyond the readiness
        // deadline.
        while (principal.isPlaying && principal.currentPosition < cible && SystemClock.elapsedRealtime() < 500 + limite) {
            delay(2L)
        }
        lecteur.play()
        val lance = SystemClock.elapsedRealtime()
        while (!lecteur.isPlaying && SystemClock.elapsedRealtime() - lance < 500L) delay(5L)
        delay(200L)
        // Checked 200 ms after play, so a helper that did not start is stopped rather than used.
        if (!lecteur.isPlaying) {
            arreterAppoint()
            return null
        }
        evenement(
            "appoint repris pour l'effacement (écart " + (lecteur.currentPosition - principal.currentPosition) + " ms)",
        )
        return lecteur
    }

    /** Remonte le volume du principal dès que le nouveau morceau joue. */
    private fun monter() {
        // Cleared first, so a repeated appliquerGain does not start a second rise.
        monteeAttendue = false
        // Stored as transition, so enCours is true and appliquerGain does not jump the volume to 1
        // during the rise.
        transition = scope.launch {
            val debut = SystemClock.elapsedRealtime()
            // Waits up to 3 s for playback; after that, the rise starts anyway.
            while (!principal.isPlaying && SystemClock.elapsedRealtime() - debut < 3000L) delay(5L)
            evenement("nouveau morceau joue (" + (SystemClock.elapsedRealtime() - debut) + " ms), montée")
            TracesSuivant.premierSon(principal.currentMediaItem?.mediaMetadata?.title)
            val duree = dureeMontee
            val depart = SystemClock.elapsedRealtime()
            while (true) {
                val t = (SystemClock.elapsedRealtime() - depart).toDouble() / duree
                if (t >= 1.0) break
                principal.volume = Enchainement.gainCourt(t, false).toFloat()
                delay(10L)
            }
            principal.volume = 1f
        }
    }

    /**
     * Aligne la phase du morceau entrant (principal) sur celle du sortant (appoint) par
     * sauts ou variations de vitesse, puis mesure encore juste avant [jusqua].
     */
    private suspend fun calerPhase(
        a: ExoPlayer,
        sortant: MediaItem?,
        entrant: MediaItem?,
        vs: Double,
        ve: Double,
        calage: CaleTempo.Calage? = null,
        jusqua: Long? = null,
    ): List<Long> {
        // Values from the tempo fit take precedence; if any tempo or first beat is missing, an
        // empty list is returned and nothing is corrected.
        val morceauSortant = analyse(sortant)
        val morceauEntrant = analyse(entrant)
        val bpmSortant = calage?.bpmSortant ?: (morceauSortant?.bpm ?: return emptyList())
        val bpmEntrant = calage?.bpmEntrant ?: (morceauEntrant?.bpm ?: return emptyList())
        val tempsSortant = calage?.tempsSortant ?: (morceauSortant?.premierTemps ?: return emptyList())
        val tempsEntrant = calage?.tempsEntrant ?: (morceauEntrant?.premierTemps ?: return emptyList())
        val coupeSortant = coupe(sortant)
        val coupeEntrant = coupe(entrant)
        val mesures = ArrayList<Long>()

        // Écart de phase médian sur 25 mesures.
        suspend fun mesurer(): Long {
            // Median phase offset over 25 samples, with positions converted to source time by
            // adding each clip start.
            val ecarts = LongArray(25)
            for (i in ecarts.indices) {
                ecarts[i] = PlanEnchainement.ecartPhaseMs(
                    a.currentPosition + coupeSortant,
                    bpmSortant,
                    tempsSortant,
                    vs,
                    principal.currentPosition + coupeEntrant,
                    bpmEntrant,
                    tempsEntrant,
                )
                if (i < ecarts.lastIndex) delay(12L)
            }
            ecarts.sort()
            return ecarts[12]
        }

        // All corrections must fit within 4 s.
        val limite = SystemClock.elapsedRealtime() + 4500L - 500
        var corrections = 0
        delay(200L)
        // Remembers the last jump, with the measurement and the latency at that time, so the next
        // measurement can teach ApprentissageSaut.
        var saut: Triple<CorrectionPhase.Correction.Saut, Long, Long>? = null
        while (principal.isPlaying && a.isPlaying) {
            val mesure = mesurer()
            mesures.add(mesure)
            saut?.let { (correctionPrecedente, attendu) ->
                latenceSaut.apprendre(correctionPrecedente, attendu, mesure, ve)
            }
            saut = null
            val correction = CorrectionPhase.de(mesure, ve, latenceSaut.latenceMs)
            // Stops when no correction is needed, after four corrections, or when less than 600 ms
            // remain.
            if (correction is CorrectionPhase.Correction.Aucune || corrections >= 4 ||
                SystemClock.elapsedRealtime() + 600 > limite
            ) {
                break
            }
            corrections++
            when (correction) {
                is CorrectionPhase.Correction.Saut -> {
                    saut = Triple(correction, mesure, latenceSaut.latenceMs)
                    // Jumps by the correction, never before position 0.
                    principal.seekTo((principal.currentPosition + correction.fichierMs).coerceAtLeast(0L))
                    delay(50L)
                    val pret = SystemClock.elapsedRealtime() + 800
                    while (principal.playbackState != Player.STATE_READY && SystemClock.elapsedRealtime() < pret) {
                        delay(10L)
                    }
                    // Waits for the learned latency plus 200 ms, so the next measurement reflects
                    // the jump.
                    delay(latenceSaut.latenceMs + 200L)
                }
                is CorrectionPhase.Correction.Vitesse -> {
                    // A speed nudge runs only if it fits, with a 400 ms margin, before the limit.
                    if (SystemClock.elapsedRealtime() + correction.dureeMs + 400 > limite) break
                    principal.setPlaybackSpeed((ve * correction.facteur).toFloat())
                    delay(correction.dureeMs)
                    principal.setPlaybackSpeed(ve.toFloat())
                    delay(200L)
                }
                CorrectionPhase.Correction.Aucune -> {}
            }
        }

        // Waits until the last bar before jusqua, measures once, then waits until jusqua; both
        // waits share a 6 s limit.
        if (jusqua != null && principal.isPlaying && a.isPlaying) {
            val finMesure = DepartFondu.debutDerniereMesureMs(jusqua)
            val limiteAttente = SystemClock.elapsedRealtime() + 6000
            while (a.isPlaying && a.currentPosition < finMesure && SystemClock.elapsedRealtime() < limiteAttente) {
                delay(10L)
            }
            if (a.isPlaying && a.currentPosition < jusqua) mesures.add(mesurer())
            while (a.isPlaying && a.currentPosition < jusqua && SystemClock.elapsedRealtime() < limiteAttente) {
                delay(2L)
            }
        }
        return mesures
    }

    /** Ramène progressivement la vitesse du principal à 1 après un enchaînement calé. */
    private fun ramenerVitesse(depart: Double) {
        // rampe runs its value from 1 to 0 over 2 s, so the speed moves from depart to exactly
        // 1.0; with depart 1.04, a value of 0.5 gives 1.02.
        retour?.cancel()
        retour = scope.launch {
            rampe(2000L) { principal.setPlaybackSpeed((1.0 + (depart - 1.0) * it).toFloat()) }
            surEnchainementCale(null)
        }
    }

    // Does not cancel the jobs itself; callers cancel them first. Volume and speed are restored
    // only when the current item is Ma Radio.
    fun abandonner() {
        JournalEnchainements.coupure()
        monteeAttendue = false
        appoint?.let {
            it.volume = 0f
            it.stop()
            it.clearMediaItems()
        }
        retour?.cancel()
        surEnchainementCale(null)
        if (MaRadio.estMaRadio(principal.currentMediaItem?.mediaId)) {
            principal.volume = 1f
            principal.setPlaybackSpeed(1f)
        }
    }

    // Stops everything for a radio stream but leaves the main player's volume as it is.
    fun arreterPourRadio() {
        surveillance?.cancel()
        transition?.cancel()
        retour?.cancel()
        monteeAttendue = false
        arreterAppoint()
        principal.setPlaybackSpeed(1f)
        surEnchainementCale(null)
    }

    // Acts only while a transition or rise is active.
    fun interrompre() {
        if (transition?.isActive == true) {
            transition?.cancel()
            abandonner()
        }
    }

    // Releases the helper; a later lecteurAppoint call builds a new one.
    fun liberer() {
        surveillance?.cancel()
        transition?.cancel()
        retour?.cancel()
        appoint?.release()
        appoint = null
    }

    /** Trace d'un événement de transition ; n'écrit rien. */
    private fun evenement(quoi: String) {}
}
