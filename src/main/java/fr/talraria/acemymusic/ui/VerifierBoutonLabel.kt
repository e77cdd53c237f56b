package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.EtatVerifications

/** Libellé du bouton selon l'avancement (parcours non démarré vs reprise). */
@Composable
internal fun RowScope.VerifierBoutonLabel(etat: State<EtatVerifications>) {
    // When guide is true, the label offers to resume instead of to start.
    Text(if (etat.value.guide) "Reprendre la vérification" else "Commencer la vérification")
}
