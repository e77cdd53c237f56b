package fr.talraria.acemymusic.donnees

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import fr.talraria.acemymusic.coeur.EtatVerifications
import fr.talraria.acemymusic.coeur.Resultat
import fr.talraria.acemymusic.coeur.Verification
import fr.talraria.acemymusic.coeur.VerificationGuidee
import fr.talraria.acemymusic.coeur.Verifications
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * État de la vérification guidée, observable : la liste des vérifications,
 * leur état, et l'état de la balade courante. L'état est sauvegardé dans
 * les préférences à chaque changement.
 */
class DepotVerifications(private val contexte: Context) {

    private val p = contexte.getSharedPreferences("verifications", Context.MODE_PRIVATE)

    /** Version, sans le suffixe d'empaquetage. */
    val actuelle: String = "2026.11.28.6".removeSuffix("-debug")

    val liste: List<Verification> by lazy {
        // A missing or unreadable asset yields null instead of throwing, and Verifications.lire
        // receives that null as is.
        val json = runCatching {
            contexte.assets.open("verifications.json").bufferedReader().use { it.readText() }
        }.getOrNull()
        Verifications.lire(json)
    }

    /** Capacités à vérifier, fournies par `quoiDeNeuf`. */
    val demandees: List<String> by lazy { getRadios(contexte).quoiDeNeuf.aVerifier() }

    private val _etat = MutableStateFlow(EtatVerifications(actuelle))
    val etat: StateFlow<EtatVerifications> = _etat.asStateFlow()

    init {
        // L'état de la balade survit à la mort du processus. À défaut d'état
        // sauvé, les anciennes cases cochées de la même version sont
        // converties en décisions « OK ».
        val sauvegarde = p.getString(ETAT, null)
        _etat.value = when {
            // A saved state takes precedence over the legacy checked set, whatever version stored
            // it. The current version is passed on to decoding.
            sauvegarde != null -> VerificationGuidee.decoder(sauvegarde, actuelle)
            p.getString(VERSION, null) == actuelle ->
                EtatVerifications(
                    actuelle,
                    (p.getStringSet(COCHEES, null) ?: emptySet())
                        .associateWith { Resultat.OK },
                )
            else -> EtatVerifications(actuelle)
        }
        // This runs on every start. The version is recorded and the legacy checked set is dropped,
        // so it is converted at most once. A later start with no saved state begins empty.
        p.edit { putString(VERSION, actuelle); remove(COCHEES) }
        // Après la mort du processus, on réaffiche la notification
        // à la lecture de l'état sauvé.
        if (_etat.value.guide) NotificationVerification.afficher(contexte, _etat.value, liste)
    }

    /** Bascule l'état de la vérification [id]. */
    fun basculer(id: String) = changer(VerificationGuidee.basculer(_etat.value, id))

    /** Remet tout à zéro. */
    fun toutEffacer() = changer(VerificationGuidee.toutEffacer(_etat.value))

    /** Lance une balade guidée. */
    fun commencer() = changer(VerificationGuidee.commencer(_etat.value, liste, demandees))

    /** Une décision, avec une note facultative, pour le sujet courant. */
    fun repondre(r: Resultat, note: String? = null) =
        changer(VerificationGuidee.repondre(_etat.value, r, note))

    fun precedente() = changer(VerificationGuidee.precedente(_etat.value))

    fun quitter() = changer(VerificationGuidee.quitter(_etat.value))

    /** Replie ou déplie la balade sans la perdre, sans toucher à la notification. */
    fun replier(replie: Boolean) = changer(_etat.value.copy(replie = replie), notifier = false)

    /**
     * Publie et sauvegarde le nouvel état ; si [notifier], affiche ou retire
     * la notification selon que la balade est en cours.
     */
    @Synchronized
    private fun changer(e: EtatVerifications, notifier: Boolean = true) {
        _etat.value = e
        // edit without commit applies asynchronously, so the caller is not blocked. Observers
        // already have the new value from the line above.
        p.edit { putString(ETAT, VerificationGuidee.encoder(e)) }
        if (!notifier) return
        if (e.guide) NotificationVerification.afficher(contexte, e, liste)
        else NotificationVerification.retirer(contexte)
    }

    /** Texte prêt à envoyer. */
    fun rapport(): String {
        val e = _etat.value
        return VerificationGuidee.rapport(
            actuelle, appareil(), liste, e.resultats, e.notes, demandees,
            JournalPlantages.toutes(contexte),
        )
    }

    companion object {
        private const val VERSION = "version"
        private const val COCHEES = "cochees"
        private const val ETAT = "etat"

        /** Modèle d'appareil : `Samsung SM-A145F, Android 15 (API 35)`. */
        fun appareil(): String {
            val fabriquant = Build.MANUFACTURER.orEmpty()
                .replaceFirstChar { it.titlecase() }
            val modele = Build.MODEL.orEmpty()
            // Manufacturer "samsung" and model "SM-A145F" give "Samsung SM-A145F". A model already
            // starting with the manufacturer is kept alone. trim drops the leading space when the
            // manufacturer is empty.
            val nom = if (modele.startsWith(fabriquant, ignoreCase = true)) modele
            else "$fabriquant $modele".trim()
            return "$nom, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        }
    }
}
