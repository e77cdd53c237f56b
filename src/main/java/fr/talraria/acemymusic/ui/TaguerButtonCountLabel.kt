package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.style.TextOverflow

internal class TaguerButtonCountLabel(
    private val n: Int
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                777486445,
                changed,
                -1,
                "fr.talraria.acemymusic.ui.PiedTaguer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TaguerDossierUi.kt:270)"
            )
        }
        // With n = 3 this reads "Écrire les 3 cochés". The same sentence is used for every count,
        // so n = 0 gives "Écrire les 0 cochés".
        val label = "Écrire les " + n + " cochés"
        // Held to one line, so longer text is cut with an ellipsis instead of wrapping.
        Text(
            text = label,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            composer = composer,
            changed = 0,
            changed1 = 3120,
            default = 120830
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
