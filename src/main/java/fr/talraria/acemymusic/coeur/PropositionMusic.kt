package fr.talraria.acemymusic.coeur

import java.net.URLDecoder

/**
 * Quand proposer de suivre le dossier Music, et les textes de la question.
 */
object PropositionMusic {
  const val FOURNISSEUR = "com.android.externalstorage.documents"
  const val DOCUMENT = "primary:Music"

  const val TITRE = "Suivre le dossier Music ?"

  const val TEXTE = "Pour trouver votre musique, acé myMusic demande deux accès à la suite : " +
      "le dossier Music, puis la lecture de la liste de vos fichiers audio. " +
      "Android ouvre d'abord le sélecteur sur Music : touchez « Utiliser ce dossier », " +
      "puis « Autoriser ». Rien n'est copié ni envoyé."
  const val AJOUTER = "Ajouter Music"
  const val PLUS_TARD = "Plus tard"
  const val JAMAIS = "Ne plus proposer"

  /**
   * À proposer tant que la question n'a pas été refusée et qu'aucun arbre
   * accordé ne couvre déjà Music.
   */
  fun aProposer(arbres: List<String>, refusee: Boolean): Boolean =
    !refusee && arbres.none { couvre(it) }

  /**
   * Un arbre couvre Music s'il est la racine du stockage principal ou le
   * dossier Music lui-même. Ce qui ne se décode pas ne couvre rien.
   */
  fun couvre(arbre: String): Boolean {
    if (!arbre.startsWith("content://$FOURNISSEUR/tree/")) return false
    val document = runCatching {
      URLDecoder.decode(arbre.substringAfter("/tree/").substringBefore('/'), "UTF-8")
    }.getOrNull() ?: return false
    val morceaux = document.split(':', limit = 2)
    val volume = morceaux[0]
    val sous = morceaux.getOrElse(1) { "" }.trim('/')
    return volume == "primary" && (sous.isEmpty() || sous.equals("Music", ignoreCase = true))
  }
}
