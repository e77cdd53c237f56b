package fr.talraria.acemymusic.lecture

import androidx.media3.exoplayer.ExoPlayer
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.ProfilSonie
import fr.talraria.acemymusic.coeur.SonieTags
import fr.talraria.acemymusic.donnees.MesuresCle
import fr.talraria.acemymusic.getRadios
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

/**
 * Normalisation du volume à la lecture : profils de sonie des morceaux de la timeline,
 * réglages suivis en direct et lecture des tags des fichiers en tâche de fond.
 */
class NormalisationLecture(private val svc: LectureService) {

    // --------------------------------------------------------------------
    // `tags` = sonies lues dans les tags des fichiers, `tagsLus` = morceaux
    // dont les tags ont déjà été demandés, `lecteurs` = lecteurs attachés
    // (référence faible) et leur [SonieAudio].
    // --------------------------------------------------------------------
    private val tags = ConcurrentHashMap<Long, Double>()
    private val tagsLus = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()
    private val lecteurs = mutableListOf<Pair<WeakReference<ExoPlayer>, SonieAudio>>()

    /** Un [SonieAudio] neuf, réglages à jour. */
    fun nouveau(): SonieAudio = SonieAudio().also { regler(it) }

    /** Recale actif/cible/plafond depuis les réglages. */
    fun regler(s: SonieAudio) {
        s.chaine.actif = svc.getRadios().reglages.normaliserSon.value
        s.chaine.cible = svc.getRadios().reglages.cibleSonie.value
        s.chaine.plafondBoost = svc.getRadios().reglages.plafondBoost.value
    }

    /**
     * Attache un lecteur et son [SonieAudio] : les profils sont recalculés à chaque changement
     * de timeline ou de média.
     */
    fun attacher(p: ExoPlayer, s: SonieAudio) {
        // Élague les lecteurs déjà libérés.
        lecteurs.removeAll { it.first.get() == null }
        // The weak reference keeps this list from holding a released player alive.
        lecteurs.add(WeakReference(p) to s)
        p.addListener(object : androidx.media3.common.Player.Listener {
            override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {
                majProfils(p, s)
            }
            override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) {
                majProfils(p, s)
            }
        })
        // The listeners fire only on later changes, so the plan is built once right away for the
        // current timeline.
        majProfils(p, s)
    }

    /**
     * (Re)construit le plan des morceaux d'une timeline : clé + sonie connue ou non.
     */
    private fun majProfils(p: ExoPlayer, s: SonieAudio) {
        val tl = p.currentTimeline
        val profils = HashMap<Any, ProfilSonie?>()
        val fenetre = androidx.media3.common.Timeline.Window()
        // Morceaux locaux de la timeline : leurs tags seront lus en tâche de fond.
        val amonts = ArrayList<Long>()
        for (i in 0 until tl.windowCount) {
            tl.getWindow(i, fenetre)
            val profil = profil(fenetre.mediaItem)
            // Une fenêtre peut couvrir plusieurs périodes : chacune reçoit le profil du média.
            for (id in fenetre.firstPeriodIndex..fenetre.lastPeriodIndex) {
                profils[tl.getUidOfPeriod(id)] = profil
            }
            // Only ids recognised as local tracks are queued for tag reading; the others are
            // skipped.
            MaRadio.morceauDe(fenetre.mediaItem.mediaId!!)?.let { amonts.add(it) }
        }
        // Repli : profil du média courant pour une période inconnue.
        val profilCourant = profil(p.currentMediaItem)
        // The closure keeps this pass's map; a null uid, an unknown uid or a period whose profile
        // is null all fall back to the current media's profile.
        s.profilDe = { uid -> uid?.let { profils[it] } ?: profilCourant }
        // Tags pas encore demandés (50 au plus par passe) ; si du neuf est trouvé,
        // les profils sont recalculés.
        lireTags(amonts.filter { it !in tagsLus }.take(50)) { majProfils(p, s) }
    }

    /** Profil d'un média : clé + sonie connue ou non. */
    fun profil(item: androidx.media3.common.MediaItem?): ProfilSonie? {
        val media = item?.mediaId ?: return null
        return if (MaRadio.estMaRadio(media)) {
            val idLocal = MaRadio.morceauDe(media)
                ?: return ProfilSonie(cle = "x:$media", sonieConnue = null, estimer = true)
            val fiche = svc.getRadios().locaux.fiche(idLocal)
            // Sonie : tag lu, sinon mesure en mémoire, sinon volume de la fiche.
            val sonie = tags[idLocal]
                ?: MesuresCle.sonie(svc.getRadios().local.analysesSon.enMemoire(fiche?.cleAudio))
                ?: fiche?.volumeLufs?.takeIf { !it.isNaN() }
            ProfilSonie(
                cle = "f:$idLocal",
                sonieConnue = sonie,
                estimer = sonie == null,
            )
        } else {
            // Hors morceau local : sonie inconnue.
            ProfilSonie(cle = "x:$media", sonieConnue = null, estimer = true)
        }
    }

    /** Sonie d'un média : connue, sinon estimation d'une chaîne jouant le même profil. */
    fun sonie(item: androidx.media3.common.MediaItem?): Double? {
        val profil = profil(item) ?: return null
        // When the loudness is unknown, the estimate of the first chain playing the same key is
        // used, and it may itself be null.
        return profil.sonieConnue ?: lecteurs.firstNotNullOfOrNull { (_, s) ->
            s.chaine.takeIf { it.profil?.cle == profil.cle }?.estimation
        }
    }

    /** Crête mesurée du morceau local, sinon celle de sa fiche. */
    fun crete(item: androidx.media3.common.MediaItem?): Double? {
        val idLocal = item?.mediaId?.let { MaRadio.morceauDe(it) } ?: return null
        val fiche = svc.getRadios().locaux.fiche(idLocal)
        return MesuresCle.crete(svc.getRadios().local.analysesSon.enMemoire(fiche?.cleAudio))
            ?: fiche?.crete?.takeIf { !it.isNaN() }
    }

    fun plafondBoost(): Double = svc.getRadios().reglages.plafondBoost.value

    fun cibleSiActive(): Double? {
        val cible = svc.getRadios().reglages.cibleSonie.value.toDouble()
        // The target is returned only while normalisation is on; otherwise the result is null.
        return cible.takeIf { svc.getRadios().reglages.normaliserSon.value }
    }

    /** Scan des tags des morceaux d'un lot (URI par URI), rappelant la mise à jour si du neuf. */
    private fun lireTags(ids: List<Long>, fini: () -> Unit) {
        if (ids.isEmpty()) return
        // Ids are marked as requested before the scan starts, so a timeline change during the scan
        // does not launch them again; an id whose read fails is never retried.
        tagsLus.addAll(ids)
        svc.scope.launch {
            val nouveau = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                var trouve = false
                for (id in ids) {
                    val fiche = svc.getRadios().locaux.fiche(id) ?: continue
                    lireSonieTags(android.net.Uri.parse(fiche.uri), fiche.taille)?.let {
                        tags[id] = it
                        trouve = true
                    }
                }
                trouve
            }
            // The callback runs back on the service scope after the IO work, and only when at
            // least one tag was found, so a rebuild does not trigger an empty rescan.
            if (nouveau) fini()
        }
    }

    /**
     * Lit la sonie inscrite dans les tags du fichier ; null en cas d'échec. Une taille non
     * positive est remplacée par celle du fichier.
     */
    fun lireSonieTags(uri: android.net.Uri, taille: Long): Double? = runCatching {
        svc.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            java.io.FileInputStream(pfd.fileDescriptor).channel.use { canal ->
                val t = if (taille > 0) taille else canal.size()
                SonieTags.lire(t) { debut, longueur ->
                    if (debut < 0 || debut >= t || longueur <= 0) return@lire ByteArray(0)
                    // The buffer is clamped to the bytes left in the file; with t = 1000, debut =
                    // 900 and longueur = 200 only 100 bytes are read.
                    java.nio.ByteBuffer.allocate(minOf(longueur.toLong(), t - debut).toInt()).apply {
                        var pos = debut
                        while (hasRemaining()) {
                            // A positional read leaves the channel's own position alone; a result
                            // of zero or less ends the loop, and only the bytes actually read are
                            // copied out.
                            val lu = canal.read(this, pos)
                            if (lu <= 0) break
                            pos += lu
                        }
                    }.let { it.array().copyOf(it.position()) }
                }
            }
        }
    }.getOrNull()

    /** Branche la ligne de diagnostic et suit les réglages en direct. */
    fun demarrer() {
        DiagnosticAudio.ligneSonie = { diagnostic() }
        svc.scope.launch { svc.getRadios().reglages.normaliserSon.collect { tous { r -> regler(r) } } }
        svc.scope.launch { svc.getRadios().reglages.cibleSonie.collect { tous { r -> regler(r) } } }
        svc.scope.launch { svc.getRadios().reglages.plafondBoost.collect { tous { r -> regler(r) } } }
    }

    /** Applique [f] à chaque [SonieAudio] dont le lecteur est encore vivant. */
    fun tous(f: (SonieAudio) -> Unit) {
        // Released players are dropped before each pass, so f only sees live ones.
        lecteurs.removeAll { it.first.get() == null }
        for ((_, s) in lecteurs) f(s)
    }

    /** Ligne de diagnostic ; par défaut celle du lecteur courant du service. */
    fun diagnostic(s: SonieAudio? = lecteurs.firstOrNull { it.first.get() === svc.player }?.second): String {
        if (s == null) return "Normaliser le son : —"
        val chaine = s.chaine
        val mode = if (chaine.actif) "oui, cible ${ "%.0f".format(chaine.cible) } LUFS" else "non"
        val cle = chaine.profil?.cle ?: "rien"
        val estime = chaine.estimation?.let { "%.1f LUFS".format(it) } ?: "—"
        val connu = chaine.profil?.sonieConnue?.let { "%.1f".format(it) } ?: "—"
        val etat = " · gain %+.1f dB (plafond +%.0f)".format(chaine.gainDb, chaine.plafondBoost) +
            (if (chaine.limiteurActif) " · limiteur actif" else "") +
            " · coût %.2f ms par s".format(s.msParSeconde())
        return "Normaliser le son : $mode · $cle · estimé $estime · connu $connu$etat"
    }
}
