package fr.talraria.acemymusic.coeur

/**
 * Faut-il resynchroniser l'affichage avec le titre en lecture ?
 */
class CoherenceAffichage {
    private var dernierElement: String? = null

    /**
     * Vrai une seule fois par [element] lorsque l'élément joué est connu et diffère de l'affiché. Les
     * transitions notées par [transitionFaite] sont sautées.
     */
    fun aResynchroniser(affiche: Long?, joue: Long?, element: String): Boolean {
        // A null joue neither triggers nor records. Once an element is recorded, later calls for
        // it return false even if the display still differs.
        if (joue == null || affiche == joue || element == dernierElement) return false
        dernierElement = element
        return true
    }

    /**
     * Note une transition prise en charge ailleurs.
     */
    fun transitionFaite(element: String) { dernierElement = element }
}
