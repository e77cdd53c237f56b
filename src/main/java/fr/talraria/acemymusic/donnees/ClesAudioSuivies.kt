package fr.talraria.acemymusic.donnees

import android.util.Log
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Le suivi concret : la mémoire durable des corrections
 * d'empreinte, possédée par le cœur et branchée ici sur les magasins
 * qui retiennent, chacun à sa manière, une identité audio.
 */
class ClesAudioSuivies(private val app: RadiosApp) {
    private val fichier = File(app.filesDir, "cles-audio-suivies.json")
    @Volatile private var etat: SuiviClesAudio.ClesSuivies =
        SuiviClesAudio.decoder(runCatching { fichier.readText() }.getOrNull())

    /**
     * Seconds, not milliseconds, for the timestamps kept in the tracking state.
     */
    private fun maintenant(): Long = System.currentTimeMillis() / 1000

    /** La clé audio à jour pour une clé lue sur un disque plus tôt. */
    fun actuelle(cle: String?): String? = SuiviClesAudio.actuelle(etat, cle)

    /**
     * Serialized so concurrent writers never share the temp file; etat is updated first so
     * actuelle sees the change at once.
     */
    @Synchronized private fun ecrire(s: SuiviClesAudio.ClesSuivies) {
        etat = s
        val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
        tmp.writeText(SuiviClesAudio.encoder(s))
        // Written to a temp file first so the json is never half-written; if the rename fails, the
        // old file is deleted and the rename retried.
        if (!tmp.renameTo(fichier)) { fichier.delete(); tmp.renameTo(fichier) }
    }

    /**
     * Inscrit la correction d'une clé. Le suivi est persisté (intention
     * d'abord, double écriture) avant qu'un seul magasin ne soit touché,
     * et rejoué par [rejouer] tant qu'il n'a pas été fini.
     *
     * @param fichier le fichier sondé, s'il est connu à l'endroit de la
     *   correction ; transmis aux associations et index locaux.
     * @return le nombre d'enregistrements réécrits (journal).
     */
    fun suivre(avant: String, apres: String, fichier: Long? = null, migration: Boolean = false): Int {
        if (!SuiviClesAudio.aSuivre(avant, apres, migration = migration)) return 0
        // The intent is saved before any store is touched, so a crash partway through leaves an
        // entry that rejouer replays.
        ecrire(SuiviClesAudio.suivre(etat, avant, apres, maintenant()))
        val touches = appliquer(avant, apres, fichier)
        // Marked finished even when some steps failed, since etape logs failures instead of
        // throwing them.
        ecrire(SuiviClesAudio.fini(etat, avant))
        return touches
    }

    private fun appliquer(avant: String, apres: String, fichier: Long?): Int {
        var n = 0
        fun etape(nom: String, quoi: () -> Int) {
            // Each store is isolated: a failure is logged, counts as 0 and does not stop the
            // remaining stores.
            val r = runCatching(quoi)
            r.onFailure { Log.w(JOURNAL, "suivi de la clé audio : $nom", it) }
            n += r.getOrDefault(0)
        }
        etape("associations et index") { app.locaux.remplacerCle(avant, apres, fichier) }
        etape("tags vérifiés") { app.controles.remplacerCle(avant, apres) }
        etape("fichiers écartés") { app.etatTitres.remplacerCle(avant, apres) }
        etape("écoute à reprendre") { app.repriseLocale.remplacerCle(avant, apres) }
        etape("analyse de Taguer ce dossier") {
            runBlocking { app.taguerDossier.remplacerCle(avant, apres) }
        }
        etape("durées ignorées et remplacements") { app.durees.remplacerCle(avant, apres) }
        etape("historique de Mon mix") {
            runBlocking {
                HistoriqueMaRadio.de(app).remplacerCle(avant, apres)
            }
        }
        etape("empreintes") { DepotEmpreintesAcoustid.de(app).remplacerCle(avant, apres) }
        etape("réponses AcoustID") {
            runBlocking { app.appartenance.remplacerCle(avant, apres) }
        }
        etape("pochettes extraites") { app.pochettesFichiers.remplacerCle(avant, apres) }
        etape("analyses du son et réponses du site") {
            app.local.analysesSon.remplacerCle(avant, apres)
        }
        etape("passages parlés") { app.local.passagesParles.remplacerCle(avant, apres) }
        return n
    }

    /**
     * Rejoue les suivis laissés en chemin par une mort survenue au
     * milieu : les périmés sont effacés, les autres rejoués sur les
     * magasins puis soldés. Best-effort.
     */
    fun rejouer() {
        // Stale entries are dropped first, and the file is rewritten only if something expired.
        val s = SuiviClesAudio.expirer(etat, maintenant())
        if (s != etat) runCatching { ecrire(s) }
        for ((avant, apres) in SuiviClesAudio.aFinir(s)) {
            // The probed file is unknown on replay, so null is passed.
            appliquer(avant, apres, null)
            runCatching { ecrire(SuiviClesAudio.fini(etat, avant)) }
        }
    }

    private companion object {
        private const val JOURNAL = "ClesAudio"
    }
}
