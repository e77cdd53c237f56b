package fr.talraria.acemymusic.ui

/**
 * Libellés des options du taguage.
 */
object OptionsTaguer {
    const val RANGER_DETAIL = "« Artiste - Titre (année) », dossiers vides supprimés"
    const val POCHETTE_DETAIL = "pochette proposée, seulement pour les fichiers qui n'en ont pas"
    const val RANGER = "Ranger aussi"
    const val POCHETTE = "Pochette si absente"

    /**
     * Forme compacte pour un écran de moins de 600 dp ou une police système
     * agrandie au-delà de 1,15.
     */
    fun compact(largeurDp: Float, police: Float): Boolean = largeurDp < 600f || police > 1.15f
}
