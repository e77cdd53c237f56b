package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EcouteLocale
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.MemeFichier
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * **La mémoire de la lecture de la musique personnelle.** On mémorise ce qu'on écoute,
 * *d'où* on l'écoute et *jusqu'où* : à la réouverture, on repart du bon morceau, à la bonne
 * position.
 *
 * C'est une pellicule de couche :
 * * la règle est dans **`coeur`** ([RepriseLocale], [MemeFichier], [SuiviClesAudio]) ;
 * * ici, on lit et écrit les préférences, on interroge l'index local, et c'est nous qui
 *   renseignons la clé audio de chaque morceau repris (via [RepriseLocale.completerCles]).
 */
class DepotRepriseLocale(private val app: RadiosApp) {
    private val p = app.getSharedPreferences("reprise-locale", Context.MODE_PRIVATE)

    // La reprise en cours, lue au démarrage depuis les préférences.
    private val _ecoute = MutableStateFlow(lireTout())
    val ecoute = _ecoute.asStateFlow()

    private fun lireTout(): EcouteLocale? {
        val reprise = RepriseLocale.lire(p.getString("file", null)) ?: return null
        // Position et courant séparément : ils s'écrivent souvent, la file, par contre,
        // seulement quand elle change.
        return reprise.copy(
            courant = p.getInt("courant", reprise.courant).coerceIn(0, reprise.fichiers.size - 1),
            positionMs = p.getLong("position", reprise.positionMs),
            le = p.getLong("le", reprise.le),
        )
    }

    private fun ecrireFile(e: EcouteLocale?) {
        p.edit().apply {
            // Clears the whole preferences file, position and index included, not just the queue.
            if (e == null) clear()
            else putString("file", RepriseLocale.serialiser(e)).putInt("courant", e.courant).putLong("position", e.positionMs).putLong("le", e.le)
        }.apply()
        // Readers see the new value at once, even before the preferences reach disk.
        _ecoute.value = e
    }

    /** La position, à part : elle bouge sans arrêt, la file, elle, ne change que quand les fichiers changent. */
    private fun ecrirePosition(e: EcouteLocale) {
        p.edit().putInt("courant", e.courant).putLong("position", e.positionMs).putLong("le", e.le).apply()
        _ecoute.value = e
    }

    /**
     * Seconds, not milliseconds.
     */
    private fun maintenant() = System.currentTimeMillis() / 1000

    /**
     * L'utilisateur commence à écouter : **d'où** il le fait, **dans quel ordre** et avec
     * **quelle clé**. On lit les métadonnées des fichiers ici, dans l'index local, et on les
     * passe à [RepriseLocale].
     */
    fun commencer(cle: String, origine: String, melange: Boolean) {
        // When RepriseLocale returns null, the previous state, jump and active key all stay as
        // they were.
        val e = RepriseLocale.commencer(
            LectureChezMoi.fichiers(cle),
            {
                // Taille et durée déjà connues de l'index.
                app.locaux.fiche(it)?.let { c -> c.taille to c.dureeMs }
            },
            origine, melange, maintenant(),
            { app.locaux.fiche(it)?.cleAudio },
        ) ?: return
        // Un ordre vient de remplacer l'autre : les sauts de la lecture précédente ne tiennent plus.
        saut = null
        cleActive = cle
        ecrireFile(e)
    }

    /** Le morceau à jouer a changé. */
    @Synchronized
    fun morceau(cle: String, id: Long) {
        // Events from a key other than the one being played are ignored.
        if (cle != cleActive) return
        val e = _ecoute.value ?: return
        val entree = RepriseLocale.morceau(e, id, maintenant())
        // Changement de fichiers → écriture complète. Sinon → on ne réécrit que la position.
        if (entree.fichiers != e.fichiers) ecrireFile(entree) else ecrirePosition(entree)
    }

    /** Un fichier de la file a changé d'identifiant : on ne réécrit que si la file a été modifiée. */
    @Synchronized
    fun remplacer(cle: String, avant: Long, apres: Long) {
        if (cle != cleActive) return
        val e = _ecoute.value ?: return
        val mieux = RepriseLocale.remplacer(e, avant, apres)
        // Compared by identity: only a new instance from RepriseLocale is written.
        if (mieux !== e) ecrireFile(mieux)
    }

    /** Le relevé de la lecture. */
    @Synchronized
    fun position(cle: String, id: Long, positionMs: Long) {
        if (cle != cleActive) return
        val e = _ecoute.value ?: return
        // Un relevé de position est assez fréquent pour qu'on ne réécrive que si quelque chose a bougé.
        RepriseLocale.position(e, id, positionMs, maintenant()).let { n -> if (n != e) ecrirePosition(n) }
    }

    /**
     * La clé audio d'un fichier est passée de [avant] à [apres] : on la reporte dans la reprise.
     * Renvoie le nombre de reprises modifiées (0 ou 1).
     */
    @Synchronized
    fun remplacerCle(avant: String, apres: String): Int {
        val e = _ecoute.value ?: return 0
        val reparee = SuiviClesAudio.reprise(e, avant, apres)
        // Same instance back means the old key was not found, so nothing is written.
        if (reparee === e) return 0
        ecrireFile(reparee)
        return 1
    }

    // ─ **D'où reprendre dans le fichier** : le morceau repris et sa position, consommés une
    // │ seule fois par [sautPour].
    @Volatile private var saut: Pair<Long, Long>? = null

    /**
     * Hands the saved position back only for the matching id, then clears it so a later seek never
     * repeats; a request for another id leaves it waiting.
     */
    fun sautPour(id: Long): Long? =
        saut?.takeIf { it.first == id }?.second?.also { saut = null }

    @Volatile var cleActive: String? = null
        private set

    /**
     * La reprise telle qu'elle peut encore servir : les fichiers disparus sont retrouvés
     * ailleurs dans l'index ou écartés, et les clés audio manquantes sont complétées.
     */
    suspend fun aReprendre(): EcouteLocale? {
        val e = _ecoute.value ?: return null
        // A failure here is ignored; the search uses whatever the index holds now.
        runCatching { app.locaux.pret() }
        val fiches = app.locaux.fiches.value
        val morceaux = app.musique.morceaux.value.mapTo(HashSet()) { it.id }
        // Pas encore de musique en mémoire : on se contente de l'index.
        val presents: Set<Long> = if (morceaux.isEmpty()) fiches.keys else morceaux
        // Neither the music nor the index is known yet: return unchanged rather than drop every
        // file as missing.
        if (presents.isEmpty()) return e
        val nettoyee = RepriseLocale.nettoyer(e, { it in presents }) { f ->
            // Par la clé audio, puis par l'index, puis par la taille et la durée.
            f.cle?.let { cle -> fiches.values.firstOrNull { it.cleAudio == cle && it.id in presents }?.id }
                ?: app.locaux.retrouver(f.id)?.id?.takeIf { it in presents }
                ?: fiches.values.firstOrNull {
                    it.id in presents && MemeFichier.meme(f.taille, f.duree, null, it.taille, it.dureeMs, null)
                }?.id
        }
        // If cleaning leaves nothing, this is null, and writing it below clears every stored key.
        val reprise = nettoyee?.let { RepriseLocale.completerCles(it) { id -> fiches[id]?.cleAudio } }
        // On n'écrit que si quelque chose a changé et que personne n'a écrit entre-temps.
        if (reprise != e && _ecoute.value == e) ecrireFile(reprise)
        return reprise
    }

    /** La clé à charger pour reprendre, et la position d'où repartir dans le morceau courant. */
    suspend fun preparerReprise(): String? {
        val e = aReprendre() ?: return null
        val cle = LectureChezMoi.id(RepriseLocale.aJouer(e))
        // No saved position when there is no current file or the position is 0, so playback starts
        // at the beginning without a seek.
        saut = e.fichierCourant?.let { it.id to e.positionMs }?.takeIf { it.second > 0L }
        // From here on, track and position events for this key are recorded.
        cleActive = cle
        return cle
    }

}
