package fr.talraria.acemymusic.coeur

/**
 * Résultat d'un essai de clé : le verdict d'AcoustID et la fin trouvée.
 * [fin] vaut null quand aucune fin n'a été trouvée.
 */
data class IssueCleAcoustid(val resultat: ResultatAcoustid, val fin: String?)
