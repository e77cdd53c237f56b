package fr.talraria.acemymusic.coeur

/** État « aimé » d'un titre (INCONNU = pas encore connu). */
enum class EtatCoeur { INCONNU, PAS_AIME, AIME }
