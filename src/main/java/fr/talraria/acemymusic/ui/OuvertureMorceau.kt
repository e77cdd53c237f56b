package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable

/**
 * Ouverture d'un morceau : l'action d'ouverture, son état, le dialogue associé
 * et le choix d'une autre version (sans effet par défaut).
 */
class OuvertureMorceau(
    private val ouvrirFn: () -> Unit,
    val enCours: Boolean,
    val inconnu: Boolean,
    private val dialogue: @Composable () -> Unit,
    private val autreVersionFn: () -> Unit = {},
) {
    // The lambdas stay private; callers can only invoke them through these methods.
    fun ouvrir() = ouvrirFn()
    fun autreVersion() = autreVersionFn()
    // The dialogue is composable, so Dialogue() must be called from a composition.
    @Composable fun Dialogue() = dialogue()
}
