/*
 * Writes each chosen row in order: its tag values go through `depot.preparer`, then
 * `depot.appliquer`, and the file is then renamed if a new name is set. Progress is shown in
 * `avancement` and cleared at the end, followed by one summary message.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.coeur.LotTags
import fr.talraria.acemymusic.donnees.DepotCorrections

internal suspend fun appliquerCorrections(
    choisies: List<LigneLot>,
    message: (String) -> Unit,
    depot: DepotCorrections,
    avancement: MutableState<String?>,
) {
    var reussis = 0
    val erreurs = mutableListOf<String>()
    choisies.forEachIndexed { index, ligne ->
        avancement.value = "Écriture ${index + 1} sur ${choisies.size}…"
        runCatching {
            val valeurs = LotTags.valeurs(ligne.choix)
            // Entries starting with "Nom : " are dropped from the recorded changes, because the
            // rename is done separately below.
            val changements = ligne.changements.filterNot { it.startsWith("Nom : ") }
            if (valeurs.isNotEmpty()) {
                val desc = depot.preparer(
                    ligne.f, valeurs, pochette = null, nature = "tags",
                    changements = changements,
                    sources = ligne.source,
                ).getOrThrow()
                depot.appliquer(desc).getOrThrow()
            }
            // A row with no tag values can still succeed through the rename alone. Any error
            // thrown here counts that row as left, and only the first error appears in the
            // message.
            ligne.nom?.let {
                if (!depot.renommer(ligne.f, it)) error("renommage refusé par Android")
            }
        }.onSuccess { reussis++ }
            .onFailure { erreurs += "${ligne.f.nom} : ${it.message}" }
    }
    avancement.value = null
    message(
        "$reussis fichier(s) corrigé(s)" +
            if (erreurs.isEmpty()) "."
            else " ; ${erreurs.size} laissé(s) : ${erreurs.first()}",
    )
}
