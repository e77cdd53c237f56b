package fr.talraria.acemymusic.coeur

/**
 * Le bilan d'une passe : [OK] si elle a abouti, [PROBLEME] si elle a échoué, [NON_FAIT] s'il
 * n'y a pas eu de passe du tout.
 */
enum class Resultat { OK, PROBLEME, NON_FAIT }
