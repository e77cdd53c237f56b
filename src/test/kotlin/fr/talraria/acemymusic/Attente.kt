package fr.talraria.acemymusic

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits for a node showing [texte] (as a part of its text), letting the main looper's delays (debounce) and background
 * work run; 30 s leave room for a loaded two-core machine.
 */
fun ComposeTestRule.attendre(texte: String) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    onAllNodes(hasText(texte, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
