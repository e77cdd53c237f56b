package fr.talraria.acemymusic.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

/** Une action de l'accueil : un libellé et une icône. */
data class ActionIcone(
    val libelle: String,
    val icone: Painter,
    /** Teinte facultative ; null garde la teinte par défaut. */
    val teinte: Color? = null,
    /** Faux quand l'action est inactive. */
    val actif: Boolean = true,
    /** Vrai quand l'action est séparée des autres. */
    val separee: Boolean = false,
    val onClick: () -> Unit,
)
