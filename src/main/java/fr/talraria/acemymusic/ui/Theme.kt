package fr.talraria.acemymusic.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Palettes fixes (non dynamiques), utilisées quand la palette dynamique
 * n'est pas disponible (avant API 31).
 */
private val Clair = lightColorScheme(
    primary = Color(0xFFC2185B), onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E2), onPrimaryContainer = Color(0xFF3E001D),
    secondary = Color(0xFF74565F), tertiary = Color(0xFF7C5635),
)

private val Sombre = darkColorScheme(
    primary = Color(0xFFFFB1C8), onPrimary = Color(0xFF5E1133),
    primaryContainer = Color(0xFF8E0F45), onPrimaryContainer = Color(0xFFFFD9E2),
    secondary = Color(0xFFE2BDC6), tertiary = Color(0xFFEFBD94),
)

/**
 * ThemeRadios : palette dynamique (dérivée du fond d'écran, API 31+) si
 * disponible ; sinon le schéma fixe clair/sombre selon le mode système.
 */
@Composable
fun ThemeRadios(contenu: @Composable () -> Unit) {
    // Read once and used by both branches, so the dynamic and the fixed palettes follow the same
    // system mode.
    val sombre = isSystemInDarkTheme()
    val schema =
        if (Build.VERSION.SDK_INT >= 31) {
            // The context is read only on this branch, where the wallpaper-derived scheme needs
            // it.
            val contexte = LocalContext.current
            if (sombre) dynamicDarkColorScheme(contexte) else dynamicLightColorScheme(contexte)
        } else {
            if (sombre) Sombre else Clair
        }
    MaterialTheme(colorScheme = schema, content = contenu)
}
