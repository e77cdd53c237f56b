package fr.talraria.acemymusic.donnees

import android.content.Context

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CorrectionProposee
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import fr.talraria.acemymusic.coeur.TagsControles
import fr.talraria.acemymusic.coeur.ValidationsEchange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Historique des contrôles des métadonnées, stocké en local sur l'appareil, avec la date du contrôle.
 *
 * Deux clés possibles, dans la même base : la clé audio du morceau ou, à défaut, l'identifiant du fichier.
 *
 * Persisté en SharedPreferences (clé = {@code k<cle audio>} ou {@code v<id>}, valeur = {@code System.currentTimeMillis() / 1000}).
 */
class DepotControlesTags(private val contexte: Context, private val portee: CoroutineScope) {

    private val app: RadiosApp get() = contexte.applicationContext as RadiosApp
    private val prefs = contexte.getSharedPreferences("controles-tags", Context.MODE_PRIVATE)
    // Notes « actif / raison » des validations, par clé audio.
    private val notesPrefs = contexte.getSharedPreferences("controles-tags-notes", Context.MODE_PRIVATE)

    /** Etat des contrôles : date indexée par clé audio et par identifiant de fichier (repli quand le fichier n'a pas de clé audio). */
    data class Verifies(val parCle: Map<String, Long> = emptyMap(), val parId: Map<Long, Long> = emptyMap()) {
        /** Date du contrôle valable pour ce fichier : d'abord celle de sa clé audio, à défaut celle de son identifiant. */
        fun de(f: FichierIndexe): Long? {
            // The audio key date wins even when an id date also exists.
            f.cleAudio?.let { parCle[it]?.let { d -> return d } }
            return parId[f.id]
        }
    }

    private val _verifies = MutableStateFlow(lire())
    val verifies: StateFlow<Verifies> = _verifies.asStateFlow()

    private fun lire(): Verifies {
        val cles = HashMap<String, Long>()
        val ids = HashMap<Long, Long>()
        prefs.all.forEach { (cle, valeur) ->
            val t = valeur as? Long ?: return@forEach
            // Entries that are not Long values are skipped, as are malformed "v" ids.
            if (t <= 0) return@forEach // dates non positives ignorées
            if (cle.startsWith("k")) cles[cle.drop(1)] = t
            else if (cle.startsWith("v")) cle.drop(1).toLongOrNull()?.let { ids[it] = t } // "v<id>" : repli pour les fichiers sans clé audio
        }
        return Verifies(cles, ids)
    }

    /** {@code oui=true} : la fiche est correcte, contrôle mémorisé, et elle est oubliée des tags connus.
     * {@code oui=false} : le contrôle de la fiche est retiré. */
    @Synchronized
    fun verifier(id: Long, oui: Boolean = true) {
        // The forgetting runs concurrently and does not delay the recording below.
        if (oui) {
            // L'échec de l'oubli est sans conséquence sur le contrôle
            portee.launch { runCatching { app.tagsConnus.oublier(listOf(id), true) } }
        }
        val cle = app.locaux.fiche(id)?.cleAudio
        // These are seconds, not milliseconds: 1_700_000_000_123 ms gives 1_700_000_000.
        val now = System.currentTimeMillis() / 1000
        prefs.edit().apply {
            // The "v" entry is dropped even when no audio key exists; with oui=true it is written
            // back just below.
            remove("v$id") // l'ancienne forme (repli sur l'identifiant) ne sert plus dès que la clé est connue
            if (cle != null) remove("k$cle")
            if (oui) putLong(if (cle != null) "k$cle" else "v$id", now)
        }.apply()
        // La note suit la vérification, sur la clé audio uniquement
        if (cle != null) noter(cle, ValidationsEchange.Note(now, "telephone", oui, "verifie"))
        // Le flux suit les mêmes retraits et ajouts que les préférences
        _verifies.update { actuel ->
            val cles = actuel.parCle - listOfNotNull(cle).toSet()
            // These branches mirror the edits above, so the flow and the preferences agree without
            // re-reading them.
            val ids = actuel.parId - id
            when {
                !oui -> Verifies(cles, ids)
                cle != null -> Verifies(cles + (cle to now), ids)
                else -> Verifies(cles, ids + (id to now))
            }
        }
    }

    /** Notes « actif / raison » des validations par clé audio, encodées « le|origine|0/1|raison ». Les entrées illisibles sont ignorées. */
    fun notes(): Map<String, ValidationsEchange.Note> =
        notesPrefs.all.mapNotNull { (cle, v) ->
            val parties = (v as? String)?.split('|') ?: return@mapNotNull null
            val le = parties.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            // "120|pc|1|" gives Note(120, "pc", true, null). Missing fields give an empty origin,
            // inactive, and no reason.
            cle to ValidationsEchange.Note(le, parties.getOrNull(1).orEmpty(), parties.getOrNull(2) == "1", parties.getOrNull(3)?.ifEmpty { null })
        }.toMap()

    /** Inscrit la note d'une clé — utilisé par [verifier] comme par [appliquerValidations]. */
    private fun noter(cle: String, n: ValidationsEchange.Note) {
        // An empty reason is written as "" and read back as null by notes().
        notesPrefs.edit().putString(cle, "${n.le}|${n.origine}|${if (n.actif) 1 else 0}|${n.raison ?: ""}").apply()
    }

    /** Note d'une validation active d'origine « pc » pour la clé audio de ce fichier, si sa date est exactement celle du contrôle enregistré ; {@code null} sinon. */
    fun valideAilleurs(f: FichierIndexe): ValidationsEchange.Note? {
        val cle = f.cleAudio ?: return null
        val note = notes()[cle]?.takeIf { it.actif && it.origine == "pc" } ?: return null
        // The comparison is exact, in seconds. A local check recorded one second apart from the
        // note's date returns null.
        val mon = _verifies.value.parCle[f.cleAudio] ?: return null
        return note.takeIf { it.le == mon }
    }

    /** Exporte les contrôles par clé audio et leurs notes via [ValidationsEchange.exporter]. */
    @Synchronized
    fun exporterValidations(): List<ValidationsEchange.Validation> =
        ValidationsEchange.exporter(_verifies.value.parCle, notes())

    /** Intègre des validations reçues : les validations valides qui l'emportent mettent à jour la table des contrôles, les notes et les préférences. Renvoie le nombre de validations retenues. */
    @Synchronized
    fun appliquerValidations(recues: List<ValidationsEchange.Validation>): Int {
        var table = _verifies.value.parCle
        var notesCourantes = notes()
        var gagnes = 0
        recues.forEach { v ->
            if (!ValidationsEchange.valide(v)) return@forEach
            val r = ValidationsEchange.appliquer(table, notesCourantes, v, emptyMap())
            if (!r.gagne) return@forEach
            table = r.verifies
            notesCourantes = r.notes
            gagnes++
            noter(v.cle, notesCourantes.getValue(v.cle))
            // Preferences are written for each winning validation, but the flow is published once
            // after the loop. The stored date is v.le, not the local clock.
            prefs.edit().apply { if (v.actif) putLong("k${v.cle}", v.le) else remove("k${v.cle}") }.apply() // le contrôle persisté suit la validation (y compris un retrait)
        }
        // With no winners the flow is left untouched, so collectors see no new emission.
        if (gagnes > 0) _verifies.update { it.copy(parCle = table) }
        return gagnes
    }

    /** Report local d'un renommage de clé audio (via SuiviClesAudio.cles). Renvoie 1 si la table a changé, 0 sinon. */
    @Synchronized
    fun remplacerCle(avant: String, apres: String): Int {
        val actuel = _verifies.value
        val cles = SuiviClesAudio.cles(actuel.parCle, avant, apres)
        // This is a reference check, not equality: it relies on SuiviClesAudio.cles returning the
        // same map instance when nothing changes. An equal copy would still be rewritten and
        // counted as 1.
        if (cles === actuel.parCle) return 0
        prefs.edit().apply {
            remove("k$avant")
            cles[apres]?.let { putLong("k$apres", it) }
        }.apply()
        _verifies.value = actuel.copy(parCle = cles)
        return 1
    }

    /** Fichier contrôlé — par sa clé audio ou par son identifiant. */
    fun verifie(id: Long): Boolean =
        app.locaux.fiche(id)?.let { _verifies.value.de(it) } != null || _verifies.value.parId.containsKey(id)

    /** Migration des contrôles enregistrés par identifiant vers la clé audio dès qu'elle est connue. */
    @Synchronized
    private fun migrer(fiches: Collection<FichierIndexe>) {
        val actuels = _verifies.value
        // These early returns avoid an empty preferences write and a needless flow emission.
        if (actuels.parId.isEmpty()) return
        val aMigrer = fiches.filter { it.cleAudio != null && actuels.parId.containsKey(it.id) }
        if (aMigrer.isEmpty()) return
        val dates = HashMap<String, Long>()
        aMigrer.forEach { f -> val c = f.cleAudio!!; val d = actuels.parId.getValue(f.id); dates[c] = maxOf(d, dates[c] ?: actuels.parCle[c] ?: d) }
        prefs.edit().apply {
            // The newest check date for each audio key is kept; only the key form changes.
            aMigrer.forEach { f -> remove("v${f.id}") }
            dates.forEach { (c, d) -> putLong("k$c", d) }
        }.apply()
        _verifies.value = Verifies(
            actuels.parCle + dates,
            actuels.parId - aMigrer.map { it.id }.toSet()
        )
    }

    /** Raison pour laquelle chaque fiche est considérée comme contrôlée (via [TagsControles.raison], à défaut « empreinte » selon [parEmpreinte]), ou {@code null} si elle ne l'est pas. Migre au passage les fiches vers la clé audio (cf. [migrer]). */
    fun raisons(fiches: Collection<FichierIndexe>): Map<Long, String?> {
        // This side effect writes preferences and updates the flow. It also runs from
        // nonControlesFlux on Dispatchers.Default, which is why migrer is synchronized.
        migrer(fiches)
        val verifs = _verifies.value
        val corr = app.corrections.entrees.value
        val corriges = app.journal.toutes().mapTo(HashSet()) { it.id }
        // A failure reading the identifications counts as no identifications, so it never throws
        // here.
        val identifies = runCatching { app.rangement.identifications().keys }.getOrDefault(emptySet())
        return fiches.associate { f -> f.id to (
            TagsControles.raison(CorrectionProposee.corrige(corr[f.id], corriges.contains(f.id)), verifs.de(f), f.ids())
                ?: if (parEmpreinte(f, identifies)) "empreinte" else null
        ) }
    }

    /**
     * Like raisons, this may migrate the file's check to its audio key.
     */
    fun raison(f: FichierIndexe): String? = raisons(listOf(f))[f.id]

    /** Identifiants des fiches non contrôlées, recalculés quand les fiches, les contrôles, les corrections ou le journal changent. */
    val nonControlesFlux: StateFlow<Set<Long>?> by lazy {
        // Only the file list is used. The other flows are triggers that force a recomputation.
        combine(app.locaux.fiches, _verifies, app.corrections.entrees, app.journal.version) { f, _, _, _ -> f }
            .conflate()
            .map { nonControles(it.values) }.flowOn(Dispatchers.Default)
            .stateIn(portee, SharingStarted.WhileSubscribed(5_000), null)
    }

    fun nonControles(fiches: Collection<FichierIndexe> = app.locaux.fiches.value.values): Set<Long> =
        raisons(fiches).filterValues { it == null }.keys

    companion object {
        /** Score AcoustID minimal pour qu'un fichier soit considéré comme identifié par empreinte. */
        const val SEUIL_EMPREINTE = 0.9

        /** Un fichier est identifié par empreinte s'il figure parmi les identifications rangées, ou s'il a un recording MBID avec un score AcoustID d'au moins [SEUIL_EMPREINTE]. */
        fun parEmpreinte(f: FichierIndexe, ranges: Set<Long>): Boolean =
            f.id in ranges || (f.recordingMbid != null && (f.acoustidScore ?: 0.0) >= SEUIL_EMPREINTE)
    }
}
