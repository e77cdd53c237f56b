package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.donnees.VignettesBibliotheque

/**
 * Examine les pochettes des morceaux trouvés en publiant l'avancement, puis renvoie les identifiants des fichiers dont la pochette est connue comme absente.
 */
internal class ExamenPochettes(
    private val vignettes: VignettesBibliotheque,
    private val tousTrouves: MutableState<List<FicheBiblio>>,
    private val app: RadiosApp,
    private val examen: MutableState<Pair<Int, Int>?>,
) {
    suspend fun examiner(): HashSet<Long> {
        // Entries with no local record are dropped and are never examined nor returned.
        val triples = tousTrouves.value.mapNotNull { biblio ->
            app.locaux.fiche(biblio.id)?.let { Triple(it, biblio.identite.first, biblio.identite.second) }
        }
        vignettes.examiner(triples) { faits, total -> examen.value = faits to total }
        // Only an explicit false counts as absent; a null (unknown) result is excluded.
        return triples.filter { vignettes.pochetteConnue(it.first, it.second, it.third) == false }
            .mapTo(HashSet()) { it.first.id }
    }
}
