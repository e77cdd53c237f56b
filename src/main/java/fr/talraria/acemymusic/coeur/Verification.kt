package fr.talraria.acemymusic.coeur

/** Une vérification à faire par l'utilisateur. */
data class Verification(val id: String, val theme: String, val faire: String, val attendu: String)
