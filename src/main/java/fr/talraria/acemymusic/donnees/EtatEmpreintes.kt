package fr.talraria.acemymusic.donnees

/** Etat d'avancement pour l'affichage (progression du calcul des empreintes).
 *  [calculees] = empreintes calculees ;
 *  [enAttente] = cles encore en attente. */
data class EtatEmpreintes(val calculees: Int = 0, val enAttente: Int = 0, val enCours: Boolean = false)
