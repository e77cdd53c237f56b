/*
 * Gathers every value the import tab's list needs into one object. That object can be passed
 * anywhere a LazyListScope builder lambda is expected.
 */
package fr.talraria.acemymusic.ui.importation

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.importation.Apercu
import fr.talraria.acemymusic.donnees.importation.DepotImport
import fr.talraria.acemymusic.donnees.importation.EtatImport
import kotlinx.coroutines.CoroutineScope

// Construit le contenu de la liste de l'onglet d'import à partir de l'état capturé.
public class ListeOngletImporter(
    public val apercu: Apercu,
    public val fichiers: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    public val dossier: ManagedActivityResultLauncher<Uri?, Uri?>,
    public val etat: State<EtatImport>,
    public val aimes: Set<String>,
    public val services: MutableState<Set<String>>,
    public val cochees: MutableState<Set<String>>,
    public val depot: DepotImport,
    public val scope: CoroutineScope,
) : Function1<LazyListScope, Unit> {
    /**
     * Each call forwards all captured values, unchanged, with the receiving list scope to
     * contenuOngletImporter, which adds the items. apercu and aimes are plain values fixed when
     * the object is built, so showing different ones needs a new instance.
     */
    override fun invoke(listScope: LazyListScope) {
        contenuOngletImporter(apercu, fichiers, dossier, etat, aimes, services, cochees, depot, scope, listScope)
    }
}
