package fr.talraria.acemymusic.coeur

// Une ligne de la décomposition d'une note : un axe avec son poids, ses points et le détail
// (connus) pour que l'utilisateur voie le *pourquoi* de la note.
data class AxeNote(val id: String, val titre: String, val poids: Int?, val points: Double?, val connus: Int?, val note: Int?)
