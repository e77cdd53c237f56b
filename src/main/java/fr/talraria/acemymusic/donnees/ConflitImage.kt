package fr.talraria.acemymusic.donnees

/**
 * Une pochette en conflit entre le téléphone et le PC, identifiée par [id] et
 * décrite par [libelle] ; [versPc] indique le sens retenu pour la résoudre.
 */
data class ConflitImage(val versPc: Boolean, val id: String, val libelle: String)
