package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.Qualite
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class IndexMusiqueLocale(
    private val contexte: Context,
    internal val local: DepotLocal,
) {
    private val prefs: SharedPreferences = contexte.getSharedPreferences("index_local", Context.MODE_PRIVATE)
    private val _index = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())
    private val musique: MusiqueLocale = MusiqueLocaleImpl(contexte, _fiches)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val charge = CompletableDeferred<Unit>()

    /** Relecture lancée par le dernier changement de la médiathèque. */
    private var relecture: Job? = null

    /**
     * Enregistre l'heure d'ouverture du morceau ; s'il n'est associé à aucun fichier, le met en
     * attente de rattachement.
     */
    fun noterOuvert(
        artiste: String,
        titre: String,
        appli: String,
    ) {
        // Blank titles are neither timestamped nor queued.
        if (titre.isBlank()) return
        val maintenant = System.currentTimeMillis() / 1000
        // Stored in seconds. ouvertLe treats 0 as never opened.
        prefs.edit().putLong(Normalisation.cleAime(artiste, titre), maintenant).apply()

        if (associe(artiste, titre) == null) {
            scope.launch {
                // Kept separate from the refresh below so that a failed queue write still lets
                // pending matches be reread, and vice versa.
                runCatching {
                    local.attendre(
                        AttenteRattachement(
                            Normalisation.cleAime(artiste, titre),
                            artiste,
                            titre,
                            maintenant,
                            appli,
                        ),
                    )
                }
                runCatching {
                    (contexte.applicationContext as RadiosApp).etatTitres.relireAttentes()
                }
            }
        }
    }

    /** Date (secondes epoch) d'ouverture d'un titre, ou null s'il n'a jamais été écouté. */
    fun ouvertLe(
        artiste: String,
        titre: String,
    ): Long? = prefs.getLong(Normalisation.cleAime(artiste, titre), 0L).takeIf { it > 0 }

    // ── Lancement initial et surveillance en temps réel ────────────
    fun demarrer() {
        scope.launch {
            val t0 = SystemClock.elapsedRealtime()
            runCatching {
                _index.value = local.locaux().associate { it.cle to it.morceau }
            }
            runCatching {
                var liste = local.fichiers()
                // Complète la qualité des fiches qui n'en ont pas et l'enregistre.
                if (liste.any { it.qualite == null }) {
                    // Quality is computed only for records that lack it. If saving fails, the
                    // computed value is still used in memory and recomputed on the next start.
                    liste = liste.map { f ->
                        if (f.qualite != null) return@map f
                        val code = Qualite.encoder(Qualite.codes(f.biblio()))
                        val nouv = f.copy(qualite = code)
                        runCatching { local.majQualite(nouv.id, code) }
                        nouv
                    }
                }
                _fiches.value = liste.associateBy { it.id }
                // Fiches hors médiathèque (id négatif) : id → uri
                musique.dossiers.retenir(
                    liste.filter { it.id < 0 }.associate { it.id to it.uri },
                )
                musique.publier(liste.map { it.morceau() })
            }

            lireAssociations()
            // Completed even when the loads above failed, since each is wrapped in runCatching, so
            // anything waiting on it is never blocked by a read error.
            charge.complete(Unit)

            // Attend 3 s avant la relecture si l'index n'est pas vide
            if (_fiches.value.isNotEmpty()) delay(3000)
            relire()
        }
        // Re-scan auto quand la médiathèque change
        val gestionnaire = Handler(Looper.getMainLooper())
        val observeur = object : ContentObserver(gestionnaire) {
            override fun onChange(autoriser: Boolean) {
                // Only the latest change's reread is kept. A burst of notifications cancels the
                // earlier jobs instead of stacking rescans.
                relecture?.cancel()
                relecture =
                    scope.launch { relire(false) }
            }
        }
        // If registration fails, live rescans are lost, but the workers below are still scheduled.
        runCatching {
            contexte.contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observeur)
            contexte.contentResolver.registerContentObserver(MediaStore.Files.getContentUri("external"), true, observeur)
        }
        // Planifie les workers de détection, d'analyse et de pochettes HD.
        fr.talraria.acemymusic.donnees.DetectionFichiersWorker.planifier(contexte)
        fr.talraria.acemymusic.donnees.AnalyseFichiersWorker.planifier(contexte)
        fr.talraria.acemymusic.donnees.PochettesHdWorker.planifier(contexte)
    }

    @Volatile
    private var dernierParcours = 0L

    /** Vrai si le dernier parcours des dossiers date de plus de 30 s. */
    internal fun dossiersDus(): Boolean = SystemClock.elapsedRealtime() - dernierParcours > 30000L

    val parcours: StateFlow<Boolean> = MutableStateFlow(false)

    /** Déclenche manuellement une relecture de la médiathèque (parcours inclus). */
    fun rescanner() {
        scope.launch { relire() }
    }
}
