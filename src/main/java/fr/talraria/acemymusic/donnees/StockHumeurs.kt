package fr.talraria.acemymusic.donnees

import android.content.Context

import fr.talraria.acemymusic.coeur.humeur.EtatHumeurs
import fr.talraria.acemymusic.coeur.humeur.Exclusions
import fr.talraria.acemymusic.coeur.humeur.ExclusionsHumeur
import fr.talraria.acemymusic.coeur.humeur.GestionHumeurs
import fr.talraria.acemymusic.coeur.humeur.Humeur

import java.io.File

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Données locales des humeurs et des exclusions : la liste des humeurs
 * (choix, doublons, masquage) dans `humeurs.json`, et les filtres d'exclusion,
 * pivotés humeur → morceaux, dans `humeurs-exclusions.json`.
 */
class StockHumeurs(context: Context) {
    private val fichierEtat =
        FichierJson(File(context.filesDir, "humeurs.json"))
    private val fichierExclusions =
        FichierJson(File(context.filesDir, "humeurs-exclusions.json"))
    private val ancien = File(context.filesDir, "titres-ecartes.json")

    private val _etat = MutableStateFlow(FormatHumeurs.lireEtat(fichierEtat.lire()))
    /** Liste des humeurs et choix. */
    val etat: StateFlow<EtatHumeurs> = _etat.asStateFlow()

    private val _exclusions =
        MutableStateFlow(FormatHumeurs.lireExclusions(fichierExclusions.lire()))
    /** Filtres d'exclusion, clés par humeur. */
    val exclusions: StateFlow<ExclusionsHumeur> = _exclusions.asStateFlow()

    /** Un titre qui vient d'être bloqué dans une humeur. */
    data class Exclu(val humeurId: String, val humeurNom: String, val artiste: String, val titre: String)

    /**
     * tryEmit never suspends. With no collector the event is simply dropped. With collectors and a
     * full four-slot buffer, tryEmit returns false and the event is lost.
     */
    private val _recents = MutableSharedFlow<Exclu>(extraBufferCapacity = 4)
    /** Émis à chaque blocage réussi. */
    val recents: SharedFlow<Exclu> = _recents.asSharedFlow()

    private val _reprisAAnnoncer = MutableStateFlow(0)
    /** Nombre de filtres que la première migration a repris, pour l'annoncer une fois. */
    val reprisAAnnoncer: StateFlow<Int> = _reprisAAnnoncer.asStateFlow()

    init {
        reprendreLesEcartes()
    }

    /** Reprend une fois les anciens titres écartés dans les exclusions par humeur. */
    private fun reprendreLesEcartes() {
        // The stored exclusions' migrated flag short-circuits this, so a later start does not
        // merge the old file's titles a second time.
        if (_exclusions.value.migre) return
        // A missing or unreadable legacy file becomes null instead of throwing from the
        // constructor.
        val texte = runCatching { ancien.readText() }.getOrNull()
        val (nouveau, repris) = Exclusions.migrer(_exclusions.value, FormatHumeurs.lireAnciensEcartes(texte))
        // This is written even when nothing was recovered, so the migrated result is on disk
        // before any later change.
        ecrireExclusions(nouveau)
        // Only a positive count is published, and it stays set until reprisAnnonces() resets it to
        // 0.
        if (repris > 0) _reprisAAnnoncer.value = repris
    }

    /** Acquittement de l'annonce de reprise, pour ne pas la redire. */
    fun reprisAnnonces() { _reprisAAnnoncer.value = 0 }

    // --- Choix (humeurs.json) ---

    fun humeur(id: String?): Humeur? = GestionHumeurs.parId(_etat.value, id)

    /**
     * Written and read without the lock, so courante() sees a new value from any thread.
     */
    @Volatile
    private var temporaire: Humeur? = null

    /** Humeur for the session only, taking precedence over the last one chosen. */
    fun definirTemporaire(h: Humeur?) { temporaire = h }

    fun courante(): Humeur? = temporaire ?: GestionHumeurs.derniere(_etat.value)

    @Synchronized fun choisir(id: String) { ecrireEtat(GestionHumeurs.choisir(_etat.value, id)) }

    @Synchronized fun masquer(id: String, masquer: Boolean) {
        ecrireEtat(GestionHumeurs.masquer(_etat.value, id, masquer))
    }

    @Synchronized fun dupliquer(source: Humeur): Humeur {
        val (nouveau, created) = GestionHumeurs.dupliquer(_etat.value, source)
        ecrireEtat(nouveau)
        return created
    }

    @Synchronized fun renommer(id: String, nom: String) {
        ecrireEtat(GestionHumeurs.renommer(_etat.value, id, nom))
    }

    @Synchronized fun modifier(h: Humeur) { ecrireEtat(GestionHumeurs.modifier(_etat.value, h)) }

    /** Supprime l'humeur et rend une fonction d'annulation. */
    @Synchronized fun supprimer(id: String): () -> Unit {
        // Both snapshots are taken before either write, so the undo brings back the mood and its
        // exclusions together.
        val etatAvant = _etat.value
        val exclAvant = _exclusions.value
        ecrireEtat(GestionHumeurs.supprimer(etatAvant, id))
        ecrireExclusions(Exclusions.oublier(exclAvant, id))
        // Undo takes the same lock and overwrites every change made since the deletion, not only
        // the deletion itself.
        return { synchronized(this) {
            ecrireEtat(etatAvant)
            ecrireExclusions(exclAvant)
        } }
    }

    // --- Exclusions (par humeur) ---

    fun estExclu(humeurId: String?, artiste: String, titre: String): Boolean =
        Exclusions.estExclu(_exclusions.value, humeurId, artiste, titre)

    /** Clés exclues d'une humeur donnée. */
    fun cles(humeurId: String?): Set<String> = Exclusions.cles(_exclusions.value, humeurId)

    /** Bloque un titre pour une humeur. Faux s'il n'y a pas de titre à bloquer. */
    @Synchronized fun exclure(humeur: Humeur, artiste: String, titre: String): Boolean {
        // A blank title writes nothing and emits no event.
        if (titre.isBlank()) return false
        ecrireExclusions(
            Exclusions.exclure(_exclusions.value, humeur.id, artiste, titre, System.currentTimeMillis() / 1000)
        )
        _recents.tryEmit(Exclu(humeur.id, humeur.nom, artiste, titre))
        return true
    }

    /** Réintègre une clé dans une humeur. */
    @Synchronized fun reintegrer(humeurId: String, cle: String) {
        ecrireExclusions(Exclusions.reintegrer(_exclusions.value, humeurId, cle))
    }

    /** Retire, partout, une clé exclue. */
    @Synchronized fun reintegrerPartout(cle: String) {
        ecrireExclusions(Exclusions.reintegrerPartout(_exclusions.value, cle))
    }

    /** Remet tout l'ensemble des exclusions d'un coup. */
    @Synchronized fun restaurer(avant: ExclusionsHumeur) { ecrireExclusions(avant) }

    /** Rétablissement groupé : rend tous ses morceaux à l'humeur, ou vide les exclusions globales sans humeur. */
    @Synchronized fun toutRetablir(humeurId: String?) {
        // A null id clears only the global exclusions; otherwise only that mood's entry is
        // removed, and the globals are kept.
        val e = _exclusions.value
        ecrireExclusions(
            if (humeurId == null) e.copy(toutes = emptyList())
            else e.copy(parHumeur = e.parHumeur - humeurId)
        )
    }

    // --- Persistance ---

    private fun ecrireEtat(n: EtatHumeurs) {
        // Collectors see the new value before the file is written. Callers hold the lock, so
        // writes reach the file in the same order.
        _etat.value = n
        fichierEtat.ecrire(FormatHumeurs.ecrireEtat(n))
    }

    private fun ecrireExclusions(n: ExclusionsHumeur) {
        _exclusions.value = n
        fichierExclusions.ecrire(FormatHumeurs.ecrireExclusions(n))
    }
}
