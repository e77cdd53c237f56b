package fr.talraria.acemymusic.donnees

import android.content.Context

import fr.talraria.acemymusic.coeur.ListePerso
import fr.talraria.acemymusic.coeur.ListesPerso
import fr.talraria.acemymusic.coeur.TitreListe

import java.io.File
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StockListesPerso(context: Context) {
    private val fichier = FichierJson(File(context.filesDir, "listes-perso.json"))

    private val _etat = MutableStateFlow(ListesPerso.charger(fichier.lire()))
    val etat: StateFlow<ListesPerso> = _etat.asStateFlow()

    /**
     * Seconds since the epoch; all edit timestamps use this unit.
     */
    private fun maintenant(): Long = System.currentTimeMillis() / 1000

    // --- Écritures (une par geste ; chaque écriture réécrit le fichier entier et émet le nouvel état) ---
    // [@Synchronized] : une lecture-modification-écriture sur le fichier entier ne doit pas être
    // entrelacée avec une autre, sinon une création ou un ajout concurrent est écrasé.

    /** Restaure une liste supprimée : la réinsère en tête avec son id et son contenu intacts, si elle n'existe plus. */
    @Synchronized
    fun restaurer(l: ListePerso) {
        // Only an absent id is reinserted, so restoring twice never duplicates a list. It goes
        // back at the head, not at its former position.
        if (_etat.value.liste(l.id) == null) enregistrer(ListesPerso(listOf(l) + _etat.value.listes))
    }

    /** Crée une liste depuis la sélection ; rend la liste créée, ou null si rien n'a été créé. */
    @Synchronized
    fun creer(nom: String, titres: List<TitreListe>): ListePerso? {
        // A null result returns before enregistrer, so nothing is written. The id comes from here,
        // not from the state.
        val (nouvelEtat, liste) = _etat.value.creer(nom, titres, maintenant(), UUID.randomUUID().toString())
            ?: return null
        enregistrer(nouvelEtat)
        return liste
    }

    @Synchronized
    fun renommer(id: String, nom: String) = enregistrer(_etat.value.renommer(id, nom, maintenant()))

    /** Supprime la liste et rend ce qu'il en fallait pour restaurer, ou null si elle n'existait pas. */
    @Synchronized
    fun supprimer(id: String): ListePerso? {
        // Read before deleting so it can be returned for restaurer. The file is rewritten even
        // when the id did not exist.
        val supprimee = _etat.value.liste(id)
        enregistrer(_etat.value.supprimer(id))
        return supprimee
    }

    /** Ajoute un groupe de titres ; rend le nombre de titres effectivement ajoutés. */
    @Synchronized
    fun ajouter(id: String, titres: List<TitreListe>): Int {
        val (nouvelEtat, ajoutes) = _etat.value.ajouter(id, titres, maintenant())
        // Saved even when zero titles were added.
        enregistrer(nouvelEtat)
        return ajoutes
    }

    @Synchronized
    fun retirerTitre(id: String, cle: String) = enregistrer(_etat.value.retirerTitre(id, cle, maintenant()))

    /** Retire tous les titres de la liste [id]. */
    @Synchronized
    fun vider(id: String) {
        val l = _etat.value.liste(id) ?: return
        enregistrer(l.titres.fold(_etat.value) { e, t -> e.retirerTitre(id, t.cle, maintenant()) })
    }

    @Synchronized
    fun deplacerTitre(id: String, de: Int, vers: Int) {
        enregistrer(_etat.value.deplacerTitre(id, de, vers, maintenant()))
    }

    @Synchronized
    fun deplacerListe(de: Int, vers: Int) = enregistrer(_etat.value.deplacerListe(de, vers))

    private fun enregistrer(e: ListesPerso) {
        _etat.value = e
        fichier.ecrire(e.serialiser())
    }
}
