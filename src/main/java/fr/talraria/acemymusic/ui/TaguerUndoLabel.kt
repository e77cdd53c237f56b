package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class TaguerUndoLabel(
    private val compact: Boolean
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // Same skip rule as the menu content: no forced run, unchanged inputs, and skipping
        // allowed.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -96483508,
                changed,
                -1,
                "fr.talraria.acemymusic.ui.PiedTaguer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TaguerDossierUi.kt:273)"
            )
        }
        // Compact mode shows the arrow glyph alone; otherwise the label text follows the arrow.
        Text(
            text = if (compact) "↶" else "↶ Annuler le lot",
            composer = composer,
            changed = 0,
            changed1 = 0,
            default = 131070
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
