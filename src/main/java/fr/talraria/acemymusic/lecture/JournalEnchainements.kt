package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.CauseEcart
import fr.talraria.acemymusic.coeur.EntreeJournal
import fr.talraria.acemymusic.coeur.FichierJournal
import fr.talraria.acemymusic.coeur.PlanJournal
import fr.talraria.acemymusic.coeur.ReelJournal
import fr.talraria.acemymusic.coeur.TitreJournal
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Journal des enchaînements : assemble les passages à partir des signaux du
 * lecteur et les persiste en JSONL.
 */
object JournalEnchainements {

    private const val RECALCUL_ROTATION = 100
    private const val VALIDITE_MS = 10_000L
    private const val OUVERT_MS = 40_000L
    private const val FENETRE_BOUTON_MS = 60_000L

    /** Raisons de transition transmises par le lecteur. */
    private const val RAISON_PAUSE = 0
    private const val RAISON_FIN_ELEMENT = 1
    private const val RAISON_SAUT_MANUEL = 2

    /** Fenêtres de validité des signaux d'analyse et de transition. */
    private const val VALIDITE_ANALYSE_MS = 3_000L
    private const val JOURNAL_PAUSE_MS = 5_000L
    private const val GRACE_ANALYSE_HORS_LIGNE_MS = 15_000L

    /**
     * One worker thread runs every write in submission order, so an append queued after a full
     * rewrite always lands after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** Dernier passage enregistré, et s'il est marqué. */
    data class DernierPassage(val quand: Long, val marque: Boolean)
    val dernierPassage = MutableStateFlow<DernierPassage?>(null)

    /** Dernier plan reçu pour une paire sortant/entrant. */
    private class Instantane(
        val sortantId: String, val entrantId: String?,
        val plan: PlanJournal, val mode: String, val style: String,
    )

    // État partagé entre les signaux, protégé par verrou.
    private val verrou = Any()
    private var instantane: Instantane? = null
    private var causeNotee: CauseEcart? = null
    private var causeQuand = 0L
    private var fonduEnCours = false
    private var fonduQuand = 0L
    private var analyseQuand = 0L
    /** Analyses encore en cours, et drapeau d'une analyse survenue pendant l'enchaînement (tient jusqu'au fondu exécuté). */
    private var analysesActives = 0
    private var analysePendant = false
    private var ouvert: EntreeJournal? = null
    private var ouvertToken = 0
    private var ajouts = 0
    private var gardees: List<EntreeJournal> = emptyList()
    private var titreCourant: TitreJournal? = null

    // Diagnostic des coupures
    private var raison = -1
    private var raisonQuand = 0L
    private var tamponDebut = 0L
    private var retardMs = 0L
    private var retardQuand = 0L
    private var suivantAbsentQuand = 0L
    private var secQuand = 0L
    private var basculeQuand = 0L
    private val tentatives = HashMap<String, Int>()
    private var dossier: File? = null
    /**
     * Failures inside a queued write are swallowed so one bad write does not stop later ones.
     */
    private var ecrire: ((() -> Unit) -> Unit) = { t -> scope.launch { runCatching { t() } } }
    private var horloge: () -> Long = { System.currentTimeMillis() }
    private var programmer: (ms: Long, () -> Unit) -> Unit = { ms, t ->
        scope.launch { delay(ms); runCatching { t() } }
    }

    private fun fichier() = File(dossier!!, "journal-enchainements.jsonl")
    private fun marqueur() = File(dossier!!, "journal-enchainements.actif")

    /**
     * Charge le journal et reprend le marqueur de lecture : un marqueur resté en place
     * signale une lecture interrompue, enregistrée comme coupure en arrière-plan.
     */
    fun initialiser(
        d: File,
        h: () -> Long = { System.currentTimeMillis() },
        ecriture: ((() -> Unit) -> Unit)? = null,
    ) {
        synchronized(verrou) {
            // Même dossier sans écriture imposée : rien à refaire.
            if (dossier == d && ecriture == null) return
            dossier = d
            horloge = h
            ecrire = ecriture ?: { t -> scope.launch { runCatching { t() } } }
            instantane = null
            causeNotee = null
            fonduEnCours = false
            ouvert = null
            titreCourant = null
            ajouts = 0
            analysesActives = 0
            analysePendant = false
            analyseQuand = 0L
            tentatives.clear()
            raison = -1
            tamponDebut = 0L
            retardMs = 0L
            suivantAbsentQuand = 0L
            secQuand = 0L
            basculeQuand = 0L

            // A missing or unreadable file starts from an empty list.
            gardees = runCatching { FichierJournal.lire(fichier().readText()) }.getOrDefault(emptyList())
                .let { lues -> FichierJournal.garder(lues, horloge()) }
            val marqueur = marqueur()
            if (marqueur.exists()) {
                val titre = runCatching { FichierJournal.lireTitre(marqueur.readText()) }.getOrNull()
                // lastModified gives 0 when it cannot read the date, so the current clock is used
                // instead.
                val quand = marqueur.lastModified().takeIf { it > 0 } ?: h()
                // Le marqueur restant devient une coupure datée de sa dernière écriture.
                gardees = gardees + EntreeJournal(
                    quand = quand, sortant = titre,
                    reel = ReelJournal(coupure = true),
                    cause = CauseEcart.ARRIERE_PLAN.code,
                )
                runCatching { marqueur.delete() }
            }
            // Rewriting persists the purge done by garder and any recovered cut.
            reecrire()
        }
    }

    // --- Plans reçus, pour la journalisation

    fun plan(sortantId: String, entrantId: String?, plan: PlanJournal, mode: String, style: String) {
        synchronized(verrou) {
            // Le plan note l'analyse en cours et le nombre de tentatives par titre.
            val enrichi = plan.copy(
                analyseEnFond = analysesActives > 0,
                tentativesSortant = tentatives[sortantId] ?: 0,
                tentativesEntrant = entrantId?.let { tentatives[it] } ?: 0,
            )
            // L'instantané n'est remplacé que s'il a changé.
            if (instantane?.sortantId != sortantId || instantane?.entrantId != entrantId ||
                instantane?.plan != enrichi || instantane?.mode != mode || instantane?.style != style) {
                instantane = Instantane(sortantId, entrantId, enrichi, mode, style)
            }
        }
    }

    // --- Analyses : compteur des analyses en cours et tentatives par titre.
    fun analyseDebut(id: String? = null) {
        synchronized(verrou) {
            // Attempts per title are cleared only by initialiser, so they add up across passages.
            if (id != null) tentatives[id] = (tentatives[id] ?: 0) + 1
            analysesActives++
            // Pendant un fondu, ou peu après l'ouverture d'un passage, l'analyse compte pour l'enchaînement.
            if (fonduEnCours) analysePendant = true
            else if (recent(ouvert?.quand ?: 0L, GRACE_ANALYSE_HORS_LIGNE_MS)) analysePendant = true
        }
    }

    /** Fin d'une analyse : décompte et horodatage. */
    fun analyseFin() { synchronized(verrou) { analysesActives = maxOf(0, analysesActives - 1); analyseQuand = horloge() } }

    /**
     * An analysis still counts for 3 s after it ends.
     */
    private fun analyseEnCours(): Boolean = analysesActives > 0 || analysePendant || recent(analyseQuand, VALIDITE_ANALYSE_MS)

    /** Le titre suivant n'était pas prêt. */
    fun suivantAbsent() { synchronized(verrou) { suivantAbsentQuand = horloge() } }

    /** Un fondu commence. */
    fun fonduDemarre() { synchronized(verrou) { fonduEnCours = true; fonduQuand = horloge() } }

    /** Bascule automatique : le saut qui suit n'est pas un geste de l'utilisateur. */
    fun basculeAutomatique() { synchronized(verrou) { basculeQuand = horloge() } }

    /** Enchaînement sec notifié par le lecteur. */
    fun enchainementSec() { synchronized(verrou) { val t = horloge(); basculeQuand = t; secQuand = t } }

    // --- Fondu exécuté : complète le passage ouvert, s'il y en a un.
    fun fonduExecute(dureeMs: Long, ecartPointMs: Long, entrantPretMs: Long): Boolean = synchronized(verrou) {
        fonduEnCours = false
        // The flag is read before being cleared, so an analysis seen during this fade is still
        // reported on this passage.
        val sousFond = analyseEnCours(); analysePendant = false
        modifierOuvert {
            // Le retard retenu est le plus grand entre celui déjà noté et l'attente de l'entrant.
            it.copy(reel = it.reel.copy(
                fondu = true, dureeMs = dureeMs, ecartPointMs = ecartPointMs,
                retardPrechargementMs = maxOf(
                    it.reel.retardPrechargementMs ?: 0L, entrantPretMs).takeIf { v -> v > 0 },
                analyseEnFond = it.reel.analyseEnFond || sousFond,
            ))
        }
    }

    /** Le fondu en cours a été coupé. */
    fun coupure() {
        synchronized(verrou) {
            // A cut outside a fade is ignored; with no open passage the cut is kept as a cause for
            // the next passage.
            if (!fonduEnCours) return
            fonduEnCours = false
            if (!modifierOuvert {
                    it.copy(reel = it.reel.copy(fondu = true, coupure = true))
                }) noterCause(CauseEcart.AUTRE)
        }
    }

    /** Saut demandé par l'utilisateur. */
    fun sautManuel() { synchronized(verrou) { noterCause(CauseEcart.SAUT_MANUEL) } }

    /** La minuterie a arrêté la lecture. */
    fun minuterie() { synchronized(verrou) { noterCause(CauseEcart.MINUTERIE) } }

    /** Pause : focus perdu (raison 2) ou autre. */
    fun pause(raisonLecteur: Int) {
        // Une perte de focus est toujours notée ; une autre pause, seulement pendant un fondu.
        synchronized(verrou) {
            // Reason 2 is handled as focus loss and always noted; any other reason is noted only
            // during a fade.
            val perte = raisonLecteur == RAISON_SAUT_MANUEL
            if (perte || fonduEnCours) noterCause(
                if (perte) CauseEcart.FOCUS_PERDU else CauseEcart.PAUSE)
        }
    }

    /** Suit l'état du lecteur : 2 ouvre une mise en tampon, 3 la referme. */
    fun etatLecteur(etat: Int) {
        when (etat) {
            2 -> tamponDebut()
            3 -> tamponFin()
        }
    }

    /** Erreur de lecture. */
    fun erreurLecture() { synchronized(verrou) { noterCause(CauseEcart.ERREUR_DECODAGE) } }

    fun transitionLecteur(r: Int) {
        synchronized(verrou) { raison = r; raisonQuand = horloge() }
    }

    /**
     * Only the first start is kept until tamponFin clears it back to zero.
     */
    fun tamponDebut() { synchronized(verrou) { if (tamponDebut == 0L) tamponDebut = horloge() } }

    fun tamponFin() {
        synchronized(verrou) {
            if (tamponDebut == 0L) return
            val duree = horloge() - tamponDebut
            tamponDebut = 0L
            // Buffering under 50 ms is ignored, but tamponDebut is already reset so the next
            // buffering starts fresh.
            if (duree < 50L) return // Trop bref pour compter.
            val ecouvert = ouvert
            // Buffering ending within 10 s of a passage opening is added to it: 200 ms then 150 ms
            // gives retardPrechargementMs 350.
            if (ecouvert != null && recent(ecouvert.quand)) {
                modifierOuvert {
                    it.copy(reel = it.reel.copy(retardPrechargementMs =
                        (it.reel.retardPrechargementMs ?: 0L) + duree))
                }
            } else {
                // Entre deux passages : le retard s'accumule tant que la fenêtre reste ouverte.
                retardMs = (if (recent(retardQuand)) retardMs else 0L) + duree
                retardQuand = horloge()
            }
        }
    }

    /** Crée ou supprime le marqueur de lecture en cours. */
    fun joue(joue: Boolean) {
        synchronized(verrou) {
            val dir = dossier ?: return
            val titre = titreCourant
            ecrire { runCatching {
                if (joue) File(dir, "journal-enchainements.actif").writeText(FichierJournal.titre(titre))
                else File(dir, "journal-enchainements.actif").delete()
            } }
        }
    }

    /** Finalise le passage ouvert et supprime le marqueur. */
    fun fermer() {
        synchronized(verrou) {
            if (dossier == null) return
            finaliser()
            val ecrit = marqueur()
            ecrire { runCatching { ecrit.delete() } }
        }
    }

    // --- Le passage

    fun passage(
        sortantId: String, sortant: TitreJournal,
        entrantId: String?, entrant: TitreJournal?,
        ecouteS: Double, issue: String,
        parUtilisateur: Boolean, entrantALaMain: Boolean,
    ) {
        synchronized(verrou) {
            if (dossier == null) return
            val maintenant = horloge()
            // A pause reason within 5 s drops the passage, but the per-passage state below is
            // still reset before returning so it cannot leak into the next one.
            val pauseUtile = raison == RAISON_PAUSE && recent(raisonQuand, JOURNAL_PAUSE_MS)
            val prescrite = raison == RAISON_FIN_ELEMENT && recent(raisonQuand, JOURNAL_PAUSE_MS)
            val raisonUtile = raison == RAISON_SAUT_MANUEL
                && recent(raisonQuand, JOURNAL_PAUSE_MS)
                && !recent(basculeQuand, JOURNAL_PAUSE_MS) // Une bascule automatique récente n'est pas un geste de l'utilisateur.
            val precedent = instantane
            val instant = precedent?.takeIf { it.sortantId == sortantId && it.entrantId == entrantId }
            // A fade flag older than 30 s is not treated as a fade for this passage.
            val fonduRecent = fonduEnCours && recent(fonduQuand, 30_000L)
            val fonduPrevuMs = instant?.plan?.fonduPrevuMs
            // Priorité : cause notée récente, saut manuel, suivant pas prêt, file manuelle.
            var cause = causeNotee?.takeIf { recent(causeQuand) }
            if (cause == null && (parUtilisateur || raisonUtile)) cause = CauseEcart.SAUT_MANUEL
            if (cause == null && !fonduRecent && recent(suivantAbsentQuand, FENETRE_BOUTON_MS))
                cause = CauseEcart.SUIVANT_PAS_PRET
            // Enchaînement sec : signalé récemment, ou fin d'élément sans fondu prévu.
            val sec = !fonduRecent && cause == null && (recent(secQuand, 5_000L)
                || (prescrite && (fonduPrevuMs == null || fonduPrevuMs == 0L)))
            // Manual queue applies only when a fade was planned (over 0 ms) but neither a fade nor
            // a dry transition happened.
            if (cause == null && entrantALaMain && (fonduPrevuMs ?: 0L) > 0L && !fonduRecent && !sec)
                cause = CauseEcart.FILE_MANUELLE
            val retard = retardMs.takeIf { recent(retardQuand) && retardMs > 0 }
            // Repart à zéro pour l'enchaînement d'après.
            titreCourant = entrant
            instantane = null
            causeNotee = null; retardMs = 0
            secQuand = 0L; basculeQuand = 0L; suivantAbsentQuand = 0L
            raison = -1
            if (pauseUtile) return // Transition non enregistrée.
            // The previous passage is sealed before the new one replaces it.
            finaliser()
            val reel = ReelJournal(fondu = fonduRecent,
                sec = sec,
                retardEnAttente = if (!fonduRecent) retard else null,
                retardPrechargementMs = retard,
                analyseEnFond = analyseEnCours())
            ouvert = EntreeJournal(maintenant, sortant, entrant,
                (instant ?: precedent)?.mode ?: "",
                (instant ?: precedent)?.style ?: "",
                instant?.plan ?: PlanJournal(),
                reel, cause?.code, ecouteS, issue)
            dernierPassage.value = DernierPassage(maintenant, false)
            // Le passage se finalise de lui-même après OUVERT_MS s'il n'a pas été remplacé.
            val token = ++ouvertToken
            // Only the timer of the latest passage may finalise; a newer passage or effacer()
            // bumps ouvertToken, so older timers do nothing.
            programmer(OUVERT_MS) { synchronized(verrou) { if (token == ouvertToken) finaliser() } }
            ecrireMarqueur(entrant)
        }
    }

    // --- Bouton ⭐

    /** Marque le dernier passage. Renvoie faux s'il n'y en a pas ou s'il est trop ancien (plus de 60 s). */
    fun marquerDernier(): Boolean = synchronized(verrou) {
        if (dossier == null) return false
        // Si le passage est encore ouvert, on le marque avant de le finaliser.
        if (modifierOuvert { if (recent(it.quand, FENETRE_BOUTON_MS)) it.copy(marque = true) else it }
                && ouvert?.marque == true) {
            dernierPassage.value = ouvert?.let { DernierPassage(it.quand, true) }
            return true
        }
        // With no open passage, the last kept entry is marked instead, under the same 60 s limit,
        // and the file is rewritten.
        val cible = gardees.lastOrNull() ?: return false
        if (!recent(cible.quand, FENETRE_BOUTON_MS)) return false
        gardees = gardees.dropLast(1) + cible.copy(marque = true)
        dernierPassage.value = DernierPassage(cible.quand, true)
        reecrire()
        return true
    }

    /** Note une cause d'écart pour le passage en cours de fondu, ou pour le prochain passage. */
    private fun noterCause(c: CauseEcart) {
        // Pendant un fondu récent, la cause va sur le passage ouvert s'il n'en a pas déjà une ; sinon elle est gardée pour le passage suivant, la plus ancienne encore valide l'emportant.
        val entree = ouvert
        // Within 15 s of opening a passage during a fade, the cause goes straight onto that
        // passage and never overwrites one already there.
        if (entree != null && fonduEnCours && recent(entree.quand, 15_000L)) {
            modifierOuvert { it.copy(cause = it.cause ?: c.code) }
            return
        }
        val prec = causeNotee
        // The earliest still-valid cause is kept, and its timestamp is refreshed on every call, so
        // repeated signals keep it alive.
        causeNotee = if (prec != null && recent(causeQuand)) prec else c
        causeQuand = horloge()
    }

    private fun modifierOuvert(f: (EntreeJournal) -> EntreeJournal): Boolean {
        val e = ouvert ?: return false
        ouvert = f(e); return true
    }

    /** Scelle le passage ouvert parmi les entrées gardées et l'écrit. */
    private fun finaliser() {
        val e = ouvert ?: return
        ouvert = null
        gardees = gardees + e
        // L'ajout en fin de fichier ne purge rien : réécriture complète périodique ou au-delà de 2000 entrées.
        if (++ajouts >= RECALCUL_ROTATION || gardees.size > 2000) {
            ajouts = 0
            gardees = FichierJournal.garder(gardees, horloge())
            reecrire()
            return
        }
        val ligne = FichierJournal.ligne(e) + "\n"
        val ecrit = fichier()
        ecrire { ecrit.appendText(ligne) }
    }

    private fun reecrire() {
        if (dossier == null) return
        val ecrit = fichier()
        val texte = FichierJournal.texte(gardees)
        ecrire { ecrit.writeText(texte) }
    }

    /** Met à jour le titre du marqueur, s'il existe. */
    private fun ecrireMarqueur(titre: TitreJournal?) {
        val dir = dossier ?: return
        ecrire { runCatching {
            val ecrit = File(dir, "journal-enchainements.actif")
            // Only an existing marker is updated; creating it is left to joue(true).
            if (ecrit.exists()) ecrit.writeText(FichierJournal.titre(titre))
        } }
    }

    /** Entrées gardées, suivies du passage ouvert. */
    fun toutes(): List<EntreeJournal> = synchronized(verrou) {
        gardees + listOfNotNull(ouvert)
    }

    fun effacer() {
        synchronized(verrou) {
            gardees = emptyList(); ouvert = null
            // Bumping the token stops any pending timer from finalising a cleared passage.
            ouvertToken++; dernierPassage.value = null
            reecrire()
        }
    }

    /**
     * A zero timestamp means "never set" and is never recent; the bound is inclusive, so a signal
     * exactly délaiMs old still counts.
     */
    private fun recent(quand: Long, délaiMs: Long = VALIDITE_MS): Boolean =
        quand > 0 && horloge() - quand <= délaiMs
}
