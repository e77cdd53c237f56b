package fr.talraria.acemymusic.coeur

/**
 * La lecture des permissions persistées du SAF, sans l'API Android : on reçoit des
 * chaînes et des booléens, pas des objets Android.
 */
object PermissionsDossiers {

 /**
  * Une permission persistée, réduite à ce qui compte ici : l'arbre et si elle est
  * **en écriture**.
  */
 data class Permission(val uri: String, val ecriture: Boolean)

 /**
  * Un document est écrivable si une permission en écriture porte sur lui-même, ou sur
  * l'arbre qui le contient.
  */
 fun ecrivable(documentUri: String, permissions: List<Permission>): Boolean =
  permissions.any { perm ->
   perm.ecriture && (
    documentUri == perm.uri ||
     documentUri.startsWith(perm.uri.trimEnd('/') + "/document/")
    )
  }

 /** Titre d'action du bouton de demande d'écriture : on *dit* ce qu'on va autoriser. */
 const val AUTORISER = "Autoriser la modification de ce dossier"

 /**
  * Les arbres pour lesquels on ne détient **aucune** permission d'écriture.
  */
 fun enLectureSeule(arbres: List<String>, permissions: List<Permission>): List<String> =
  arbres.filter { arbre -> permissions.none { it.ecriture && it.uri == arbre } }

 /**
  * Message de la bannière quand un arbre n'a **aucun** droit : on dit le symptôme et on
  * propose le remède.
  */
 const val ACCES_PERDU =
  "Accès perdu : Android ne laisse plus l'appli lire ce dossier (mise à jour, " +
  "restauration, accès retiré). Sa musique n'est plus dans la bibliothèque tant " +
  "que l'accès n'est pas redonné."

 /** Action qui relance la demande d'accès de l'arbre. */
 const val REDONNER = "Redonner l'accès"

 /**
  * Les arbres pour lesquels on ne détient **aucune** permission.
  */
 fun sansAcces(arbres: List<String>, permissions: List<Permission>): List<String> =
  arbres.filter { arbre -> permissions.none { it.uri == arbre } }
}
