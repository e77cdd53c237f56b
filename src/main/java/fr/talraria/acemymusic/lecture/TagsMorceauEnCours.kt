package fr.talraria.acemymusic.lecture

import android.content.Context

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ChoixTags
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.MeilleureProposition
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.PreRemplissageTags
import fr.talraria.acemymusic.coeur.SuiviTagsEnLecture
import fr.talraria.acemymusic.coeur.TagsConnus
import fr.talraria.acemymusic.coeur.TagsEnLecture
import fr.talraria.acemymusic.donnees.DepotAlignementAlbum
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Suit les tags du morceau en cours : tags déjà connus, recherche
 * automatique, puis alignement de l'album.
 */
class TagsMorceauEnCours(
    private val svc: LectureService,
) {
    private var travail: Job? = null

    // Sérialise les recherches automatiques de tags.
    private val recherche = Mutex()

    private val prefs =
        svc.getSharedPreferences("tags-en-lecture", Context.MODE_PRIVATE)

    /** Les changements que proposent les tags connus de ce fichier, s'il y en a. */
    private fun trouve(r: RadiosApp, f: FichierIndexe): SuiviTagsEnLecture? =
        r.tagsConnus.de(f.id)?.let { connus ->
            val candidats = r.tagsConnus.changements(f, connus)
            // An empty change list counts as nothing found, so callers fall back to their own
            // state.
            if (candidats.isEmpty()) {
                null
            } else {
                SuiviTagsEnLecture.Trouve(candidats, connus.libelle)
            }
        }

    /**
     * Lance, hors du thread de lecture, le suivi des tags du morceau et
     * annule celui du morceau précédent.
     */
    fun surMorceau(m: Morceau) {
        // Cancelling the previous job and clearing the state first keeps the last track's search
        // from publishing over this one. The cancel takes effect at the next suspension point,
        // such as the delay in `attendre`.
        travail?.cancel()
        EtatLecture.suiviTags.value = null
        travail =
            svc.scope.launch(Dispatchers.IO) {
                val r = getRadios(svc)
                // Seuls les fichiers indexés localement ont des tags à suivre.
                val fiche = r.locaux.fiche(m.id) ?: return@launch
                // L'index des tags connus doit être chargé avant que `trouve`
                // ne s'en serve.
                r.tagsConnus.charger()

                // The key includes size and modification time, so a remembered failure no longer
                // applies once the file changes.
                val cle = TagsEnLecture.cle(fiche.id, fiche.taille, fiche.modifie)
                val etat =
                    TagsEnLecture.Etat(
                        r.tagsConnus.de(fiche.id) != null,
                        fiche.ids()[Identifiant.MB_RECORDING] != null,
                        r.controles.verifie(fiche.id),
                        r.typesFichiers.verdict(fiche.id)?.long == true,
                        r.libresDeDroits.estLibre(fiche.id),
                        !r.tagsEnLecture.actif.value,
                        // Vrai après un échec déjà retenu pour ce fichier.
                        prefs.getBoolean(cle, false),
                        r.corrections.regleALaMain(fiche.id),
                    )

                // Fichier libre de droits sans tags connus, vérifiés ni réglés
                // à la main : ses informations viennent du dépôt des libres.
                if (etat.libre && !etat.connus && !etat.verifie && !etat.regle) {
                    if (!r.libresDeDroits.cherche(fiche.id)) attendre(m)
                    suivi(m, SuiviTagsEnLecture.Libre)
                    r.libresDeDroits.recupererInfos(fiche.id)
                    suivi(m, trouve(r, fiche) ?: SuiviTagsEnLecture.RienDeSur)
                    return@launch
                }
                if (!TagsEnLecture.aChercher(etat)) {
                    // Falls back to "inutile" when `raison` gives no reason.
                    suivi(m, trouve(r, fiche) ?: SuiviTagsEnLecture.PasCherche(SuiviTagsEnLecture.raison(etat) ?: "inutile"))
                    return@launch
                }

                // Sans recherche récente, on attend avant de chercher.
                val recentes = r.corrections.rechercheRecente(fiche)
                // A recent search skips both the fifteen-second wait and the `EnCours` display.
                if (recentes == null) attendre(m)

                val fichier = r.corrections.lire(fiche)
                // An unreadable file stops here, before any search, and nothing is remembered for
                // it.
                if (fichier.erreur != null) {
                    suivi(m, SuiviTagsEnLecture.PasCherche("fichier illisible"))
                    return@launch
                }

                if (recentes == null) suivi(m, SuiviTagsEnLecture.EnCours)
                val resultat =
                    recherche.withLock {
                        runCatching { r.corrections.rechercheAuto(fiche, fichier.champs) }
                            .onFailure { if (it is CancellationException) throw it }
                            .getOrNull()
                    }
                if (resultat == null) {
                    // Échec de la recherche : rien n'est retenu, elle sera retentée.
                    suivi(m, SuiviTagsEnLecture.Injoignables)
                    return@launch
                }

                val echec = TagsEnLecture.echecAGarder(resultat.etats)
                if (!echec) suivi(m, SuiviTagsEnLecture.Injoignables)

                // Un échec à garder est retenu pour ce fichier.
                if (echec) prefs.edit().putBoolean(cle, true).apply()

                // A zero or negative duration is passed as unknown. For example, 215000 ms becomes
                // 215.0 seconds.
                val duree = fiche.dureeMs.takeIf { it > 0 }
                val fiable =
                    PreRemplissageTags.fiable(
                        resultat.propositions,
                        duree?.let { it / 1000.0 },
                        MeilleureProposition.identiteComplete(fichier.champs, fiche.nom),
                    )
                // When nothing is reliable, `RienDeSur` is shown only if the failure was kept.
                if (fiable == null) {
                    suivi(
                        m,
                        if (echec) SuiviTagsEnLecture.RienDeSur else SuiviTagsEnLecture.Injoignables,
                    )
                    return@launch
                }
                val candidats =
                    TagsConnus.depuis(
                        fiable,
                        ChoixTags(fichier.champs),
                        System.currentTimeMillis() / 1000,
                    )
                // Candidates that would change nothing are not saved.
                if (r.tagsConnus.changements(fiche, candidats).isEmpty()) {
                    suivi(m, SuiviTagsEnLecture.RienAChanger)
                    return@launch
                }
                // They are saved before `trouve`, so `trouve` reads them back from `tagsConnus`.
                r.tagsConnus.garder(mapOf(fiche.id to candidats))
                suivi(m, trouve(r, fiche) ?: SuiviTagsEnLecture.RienDeSur)
                // Puis l'alignement de l'album, rangé s'il est trouvé.
                val depot = DepotAlignementAlbum(svc.applicationContext)
                val parution = DepotAlignementAlbum.Parution.de(fiable) ?: return@launch
                // Failures of the album search are dropped. The tags are already saved and
                // published by this point.
                runCatching { depot.chercher(fiche, parution) }
                    .getOrNull()
                    ?.let { depot.ranger(it) }
            }
    }

    /** Publie le suivi des tags du morceau. */
    private fun suivi(
        m: Morceau,
        info: SuiviTagsEnLecture,
    ) {
        // The pair carries the track id, so readers can tell which track the state belongs to.
        EtatLecture.suiviTags.value = m.id to info
    }

    /** Affiche l'attente, puis patiente quinze secondes. */
    private suspend fun attendre(m: Morceau) {
        suivi(
            m,
            SuiviTagsEnLecture.Attente(System.currentTimeMillis() + 15_000L),
        )
        // `delay` is cancellable. Changing track during the wait ends the job before any search.
        delay(15_000L)
    }
}
