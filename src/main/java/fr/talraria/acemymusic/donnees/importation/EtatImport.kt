package fr.talraria.acemymusic.donnees.importation

import fr.talraria.acemymusic.coeur.importation.Apercu

/** État de l'écran d'importation : l'aperçu, l'avancement de la
 * résolution et le résultat de l'importation. */
data class EtatImport(
    val apercu: Apercu? = null,
    val resolution: ResolutionEnCours = ResolutionEnCours(),
    val occupe: Boolean = false,
    /** Message d'erreur éventuel. */
    val message: String? = null,
    val resultat: ResultatImportation? = null,
)
