package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class TaguerDropdownMenuContent(
    private val changerRanger: (Boolean) -> Unit, private val ranger: Boolean,
    private val changerPochette: (Boolean) -> Unit, private val pochette: Boolean
) :
    Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips the body only when the caller's flags show no forced run (0x01 clear) and no
        // change (0x10 set), and the composer allows skipping. In that case no trace event is
        // opened.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Start and end are both gated on tracing, so they stay paired within one call.
        if (isTraceInProgress()) {
            traceEventStart(
                562672771,
                changed,
                -1,
                "fr.talraria.acemymusic.ui.PiedTaguer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TaguerDossierUi.kt:262)"
            )
        }
        val rangerModifier =
            Modifier.testTag("taguer-ranger")
        val rangerText =
            `ComposableSingletons$TaguerDossierUiKt`.`lambda-6`
        val rangerChanger = changerRanger
        // Captured by value. With ranger true, a click calls changerRanger(false), and the handler
        // is rebuilt once ranger flips.
        val rangerValue = ranger
        // This group key keeps the remembered ranger handler in a fixed slot. The pochette group
        // uses a different key, so the two handlers never trade places.
        composer.startReplaceGroup(-2143246479)
        // Non-short-circuit or: both changed calls must run so each stores its current input for
        // the next comparison.
        val rangerInvalid =
            composer.changed(rangerChanger) or
                    composer.changed(rangerValue)
        var rangerOnClick = composer.rememberedValue()
        // The click handler toggles the current value and is cached until one of its inputs changes
        if (rangerInvalid || rangerOnClick === Composer.Empty) {
            rangerOnClick = { rangerChanger(!rangerValue) }
            composer.updateRememberedValue(rangerOnClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        DropdownMenuItem(
            text = rangerText,
            onClick = rangerOnClick as () -> Unit,
            modifier = rangerModifier,
            leadingIcon = rememberComposableLambda(
                -1016091632, true, TaguerRangerItemLabel(ranger), composer, 54
            ) as Function2<Composer, Int, Unit>,
            trailingIcon = null,
            enabled = false,
            colors = null,
            contentPadding = null,
            interactionSource = null,
            composer = composer,
            changed = 3462,
            default = 496
        )
        val pochetteModifier =
            Modifier.testTag("taguer-pochette")
        val pochetteText =
            `ComposableSingletons$TaguerDossierUiKt`.`lambda-7`
        val pochetteChanger = changerPochette
        val pochetteValue = pochette
        composer.startReplaceGroup(-2143235403)
        val pochetteInvalid =
            composer.changed(pochetteChanger) or
                    composer.changed(pochetteValue)
        var pochetteOnClick = composer.rememberedValue()
        if (pochetteInvalid || pochetteOnClick === Composer.Empty) {
            pochetteOnClick = { pochetteChanger(!pochetteValue) }
            composer.updateRememberedValue(pochetteOnClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        DropdownMenuItem(
            text = pochetteText,
            onClick = pochetteOnClick as () -> Unit,
            modifier = pochetteModifier,
            leadingIcon = rememberComposableLambda(
                -826631687, true, TaguerPochetteItemLabel(pochette), composer, 54
            ) as Function2<Composer, Int, Unit>,
            trailingIcon = null,
            enabled = false,
            colors = null,
            contentPadding = null,
            interactionSource = null,
            composer = composer,
            changed = 3462,
            default = 496
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
