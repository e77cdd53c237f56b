package fr.talraria.acemymusic.ui

/**
 * Sélection multiple des fichiers locaux, par identifiant.
 */
class SelectionFichiers : Selection<Long>()
