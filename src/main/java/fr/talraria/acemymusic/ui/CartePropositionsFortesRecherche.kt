package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.LotTags
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlin.coroutines.cancellation.CancellationException

/** « Rechercher automatiquement tous les fichiers » : lance une recherche automatique
 *  pour chaque candidat, garde les choix faits par [LotTags] et construit le lot à
 *  valider. Affiche l'avancement, puis un message si aucune ligne n'est retenue. */
internal suspend fun cartePropositionsFortesRecherche(
    candidats: List<FichierIndexe>,
    message: (String) -> Unit,
    depot: DepotCorrections,
    avancement: MutableState<String?>,
    fiches: State<Map<Long, FichierIndexe>>,
    decoches: MutableState<Set<Long>>,
    lot: MutableState<List<LigneLot>?>,
) {
    val lignes = mutableListOf<LigneLot>()
    // Dossier propre (minuscules) → noms déjà retenus dans cette passe, pour ne pas
    // attribuer deux fois le même nom dans un dossier.
    val nomsParDossier = mutableMapOf<String, MutableSet<String>>()
    candidats.forEachIndexed { i, indexe ->
        avancement.value = "Recherche ${i + 1} sur ${candidats.size}…"
        val lecture = depot.lire(indexe)
        // A failed or empty search skips only this file, so one error does not stop the whole
        // pass.
        val tags = runCatching { depot.rechercheAuto(indexe, lecture.champs) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
            ?: return@forEachIndexed
        val modifies = LotTags.choisir(lecture.champs, tags.propositions, depot.verdict(indexe).champs, indexe.nom, RangementCorrection.dansBibliotheque(indexe.dossier))
            ?: return@forEachIndexed // aucun choix automatique possible
        val meilleur = tags.propositions.filter { it.score >= 85 }.maxBy { it.score }
        // Noms des autres fichiers du même dossier, plus ceux déjà retenus dans cette passe
        val depotDossier = RangementLot.dossierPropre(indexe.dossier).lowercase()
        val existants = fiches.value.values
            .filter { it.id != indexe.id && RangementLot.dossierPropre(it.dossier).lowercase() == depotDossier }
            .mapTo(mutableSetOf()) { it.nom.lowercase() }
        // The file's own name is excluded, so keeping its current name never counts as a clash.
        val retenus = existants + nomsParDossier[depotDossier].orEmpty()
        // Nouveau nom éventuel, distinct des noms déjà pris
        val nomFinal = LotTags.nom(modifies, indexe.nom, retenus, RangementCorrection.dansBibliotheque(indexe.dossier)).nouveau
        // Names are stored in lower case, so later files in the same folder cannot reuse this name
        // even with different case.
        nomFinal?.let { nomsParDossier.getOrPut(depotDossier) { mutableSetOf() }.add(it.lowercase()) }
        // A missing value shows as "—", e.g. "— → X" when a field was empty.
        val deltas = LotTags.valeurs(modifies).map { (code, valeur) ->
            "${code.libelle} : ${lecture.champs[code] ?: "—"} → ${valeur ?: "—"}"
        } + listOfNotNull(nomFinal?.let { "Nom : ${indexe.nom} → $it" })
        lignes.add(LigneLot(indexe, modifies, deltas, "${meilleur.nom} (score ${meilleur.score})", nomFinal))
    }
    avancement.value = null
    if (lignes.isEmpty()) {
        message("Aucune proposition forte (score ≥ 85).")
    } else {
        // The unchecked ids are cleared so that earlier choices do not apply to the new lot.
        decoches.value = emptySet()
        // An empty pass leaves the previous lot untouched.
        lot.value = lignes
    }
}
