package fr.talraria.acemymusic.coeur

/** Étapes de l'écran Corriger, logique pure. */
object EtapesCorriger {
    /** Les 3 étapes. */
    enum class Etape(val libelle: String) { IDENTIFIER("Identifier"), VERIFIER("Vérifier"), ECRIRE("Écrire") }

    /** Avec une erreur évidente, l'identification est sautée (2 étapes). */
    fun etapes(erreurEvidente: Boolean): List<Etape> =
        if (erreurEvidente) listOf(Etape.VERIFIER, Etape.ECRIRE) else Etape.entries.toList()

    /** La 1ʳᵉ étape par défaut ; une étape demandée est honorée
     *  si elle existe dans la liste, sinon on retombe sur la 1ʳᵉ. */
    fun montree(etapes: List<Etape>, demandee: Etape?): Etape =
        if (demandee != null && demandee in etapes) demandee else etapes.first()

    /** Les 4 moyens d'identification. */
    enum class Moyen(val icone: String, val libelle: String, val detail: String) {
        RECONNAITRE("🎧", "Reconnaître", "par le son"),
        SAISIR("⌨", "Saisir", "artiste · titre"),
        COLLER("📋", "Coller", "Google, Shazam"),
        LIBRE("🆓", "Libre de droits", "sources libres"),
    }

    /** Étape suivante ; null sur la dernière. */
    fun suivante(etapes: List<Etape>, e: Etape): Etape? = etapes.getOrNull(etapes.indexOf(e) + 1)

    /** Bouton « Suivant : X › » → libellé de l'étape d'après. */
    fun libelleSuivant(e: Etape): String = "Suivant : ${e.libelle} ›"

    /** Vrai si l'identification a modifié artiste/titre →
     *  l'étape d'après est « Vérifier » ; sinon elle revient à « Identifier ». */
    fun apresIdentification(artisteOuTitreChange: Boolean): Etape =
        if (artisteOuTitreChange) Etape.VERIFIER else Etape.IDENTIFIER
}
