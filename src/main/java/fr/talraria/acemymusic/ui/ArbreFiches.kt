package fr.talraria.acemymusic.ui

import androidx.compose.runtime.State

import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.FicheBiblio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Arbre de dossiers (calcul hors thread principal). */
private suspend fun arbreFiches(fiches: State<List<FicheBiblio>>): DossiersBiblio.Arbre =
    withContext(Dispatchers.Default) { DossiersBiblio.arbre(fiches.value) }
