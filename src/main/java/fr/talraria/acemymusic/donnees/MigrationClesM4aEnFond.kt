package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import android.util.Log
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CleAudio
import fr.talraria.acemymusic.coeur.MigrationClesM4a
import java.io.FileNotFoundException

/**
 * Migration des clés audio des M4A, en tâche de fond : l'état de la migration est
 * relu et écrit à chaque passage, pour reprendre là où elle s'était arrêtée.
 */
class MigrationClesM4aEnFond(
    private val contexte: Context,
    private val app: RadiosApp,
) {
    private val etat = EtatMigrationM4a(contexte)
    private val locaux: IndexMusiqueLocale get() = app.locaux

    /**
     * Null when the id is no longer in the local index; only id, name and audio key are passed to
     * the migration.
     */
    private fun fiche(id: Long): MigrationClesM4a.Fiche? {
        val f = locaux.fiche(id) ?: return null
        return MigrationClesM4a.Fiche(f.id, f.nom, f.cleAudio)
    }

    /**
     * Prépare un passage de migration sur la bibliothèque locale.
     *
     * @param arret vrai quand le passage doit s'interrompre.
     */
    fun passage(arret: () -> Boolean): PassageClesM4a = PassageClesM4a(
        etat::lire,
        etat::ecrire,
        { locaux.fiches.value.values.map { MigrationClesM4a.Fiche(it.id, it.nom, it.cleAudio) } },
        ::fiche,
        ::recalculer,
        { id, avant, apres -> app.clesAudio.suivre(avant, apres, id, true) },
        arret,
    )

    /**
     * Exécute le passage ; une erreur est journalisée et donne `null`. Quand le passage
     * a progressé, ses compteurs sont enregistrés dans les préférences.
     */
    fun executer(passage: PassageClesM4a): PassageClesM4a.Bilan? {
        // Any exception thrown by the pass is logged and turned into null, so nothing is written
        // to preferences for a failed pass.
        val bilan = runCatching { passage.executer() }
            .onFailure { Log.w(JOURNAL, "migration des clés M4A", it) }
            .getOrNull() ?: return null
        // Counters are saved only when the pass made progress, so an idle pass keeps the last
        // saved values; apply() writes in the background.
        if (bilan.progres) {
            contexte.getSharedPreferences("cles-audio", 0).edit()
                .putInt("m4a_relus", bilan.relus).putInt("m4a_reste", bilan.reste).apply()
        }
        return bilan
    }

    /** Relit le fichier pour recalculer sa clé et son empreinte, puis les enregistre. */
    private fun recalculer(id: Long): String? {
        // Null when the entry has left the index or the file cannot be read; the index is then
        // left unchanged.
        val f = locaux.fiche(id) ?: return null
        val uri = Uri.parse(f.uri)
        val (cle, sha) = runCatching {
            CleAudio.cleEtSha(CleAudio.format(f.nom)) {
                // openInputStream can return null; throwing here sends that case through the same
                // runCatching failure path as other read errors.
                contexte.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(f.uri)
            }
        }.getOrNull() ?: return null
        // Key and hash are stored before the key is returned, so the caller sees the value now
        // held by the index.
        locaux.majCle(f, cle, sha)
        return cle
    }

    private companion object {
        const val JOURNAL = "ClesAudio"
    }
}
