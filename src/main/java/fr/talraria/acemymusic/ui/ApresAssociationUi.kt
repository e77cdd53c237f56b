package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ApresAssociation
import fr.talraria.acemymusic.coeur.Normalisation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Décide, après l'association d'un fichier, s'il faut ouvrir la correction
 * de ses tags, poser la question, ou ne rien faire.
 *
 * La décision revient à [ApresAssociation] ; la question, quand il faut la
 * poser, passe par [demande].
 */
object ApresAssociationUi {

    /** Le morceau fraîchement associé dont il faudra peut-être corriger les tags. */
    data class Associe(val fichier: Long, val artiste: String, val titre: String)

    private val _demande = MutableStateFlow<Associe?>(null)
    /** Non nul : poser la question ; l'écran le lit et le remet à nul. */
    val demande: StateFlow<Associe?> = _demande.asStateFlow()

    /** Choisit l'après, selon le réglage enregistré. */
    fun apres(app: RadiosApp, a: Associe) {
        app.portee.launch {
            val controle = withContext(Dispatchers.IO) {
                // A file counts as already checked only when its record exists and raison returns
                // non-null; a missing record or a failure in raison counts as unchecked.
                app.locaux.fiche(a.fichier)?.let { runCatching { app.controles.raison(it) }.getOrNull() } != null
            }
            when (ApresAssociation.suite(app.reglages.apresAssociation.value, controle)) {
                ApresAssociation.Suite.OUVRIR -> withContext(Dispatchers.Main) { ouvrir(app, listOf(a)) }
                // Overwrites any question still pending, so only the latest file is asked about;
                // assigning an equal value emits nothing new.
                ApresAssociation.Suite.DEMANDER -> _demande.value = a
                ApresAssociation.Suite.RIEN -> Unit
            }
        }
    }

    /** Ramène la liste à ce qui vaut la peine d'être proposé, selon le réglage. */
    suspend fun file(app: RadiosApp, l: List<Associe>): List<Associe> = withContext(Dispatchers.IO) {
        // With duplicate ids, the last entry wins, and each id returned maps back to that one
        // entry.
        val par = l.associateBy { it.fichier }
        ApresAssociation.file(
            mode = app.reglages.apresAssociation.value,
            fichiers = l.map { it.fichier },
            controle = { g ->
                app.locaux.fiche(g)?.let { runCatching { app.controles.raison(it) }.getOrNull() } != null
            },
        ).mapNotNull { par[it] }
    }

    /**
     * Ouvre la correction sur le premier fichier, chaque fichier de la liste
     * recevant l'intention de prendre le titre entendu.
     */
    fun ouvrir(app: RadiosApp, l: List<Associe>) {
        // An empty list opens nothing and writes no draft.
        val tete = l.firstOrNull() ?: return
        // Every draft gets its intent before navigation starts.
        for (a in l) {
            // Unknown title key: album and year stay null.
            val connu = app.morceaux.entrees.value[Normalisation.cleTitre(a.artiste, a.titre)]?.infos
            BrouillonsCorriger.pour(a.fichier).intention = IntentionCorriger.TitreEntendu(
                artiste = a.artiste, titre = a.titre,
                album = connu?.album, annee = connu?.annee,
            )
        }
        Navigation.corriger(tete.fichier, serie = l.map { it.fichier })
    }

    /** La question est réglée, d'une façon ou d'une autre : elle s'efface. */
    fun fermer() {
        _demande.value = null
    }
}
