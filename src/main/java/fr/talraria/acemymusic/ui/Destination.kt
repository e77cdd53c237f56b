package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ServiceCle

/**
 * Une « page » : un écran, plus une cible.
 * [ecran] désigne le type de page et [param] la cible ; pour les écrans sans cible, le
 * paramètre vaut "".
 */
data class Destination(val ecran: Ecran, val param: String = "") {

    /** Sauvegardable dans une clé de préférences ; [depuis] le relit. */
    val code: String
        get() = ecran.name + ":" + param

    /**
     * Le service de clé ciblé, s'il s'agit de l'onglet « Clés » des réglages d'un service,
     * sinon null.
     */
    val ongletCles: ServiceCle?
        get() {
            if (ecran != Ecran.REGLAGES || !param.startsWith(PREFIXE_CLES)) return null
            // A prefixed target whose code matches no ServiceCle also yields null.
            return ServiceCle.entries.find { it.code == param.removePrefix(PREFIXE_CLES) }
        }

    companion object {
        /** La page d'accueil. */
        val ACCUEIL = Destination(Ecran.ACCUEIL)

        /** Deux pages sont le MÊME endroit si elles sont au même écran — même si la cible diffère. */
        val meme: (Destination, Destination) -> Boolean = { x, y -> x.ecran == y.ecran }

        /** Sépare les parties d'une cible. Un caractère que l'on ne tape pas pour de vrai. */
        const val SEPARATEUR = '\u001F'

        /** Préfixe des cibles désignant l'onglet « Clés » d'un service. Inverse de [ongletCles]. */
        const val PREFIXE_CLES = "cles/"

        fun de(e: Ecran) = Destination(e)

        /**
         * The defaults give "BIBLIOTHEQUE"; with sous = "x" the target becomes "BIBLIOTHEQUE/x".
         */
        fun bibliotheque(onglet: OngletMaMusique = OngletMaMusique.BIBLIOTHEQUE, sous: String = "") =
            Destination(Ecran.BIBLIOTHEQUE, onglet.name + if (sous.isNotEmpty()) "/$sous" else "")

        fun cles(s: ServiceCle) = Destination(Ecran.REGLAGES, PREFIXE_CLES + s.code)

        /** Correction d'un fichier : la cible est le fichier en base. */
        fun corriger(fichier: Long) = Destination(Ecran.CORRIGER, fichier.toString())

        fun ficheTitre(artiste: String, titre: String, fichier: Long? = null): Destination {
            // ficheTitre("A", "B", 7) gives A, B and 7 joined by SEPARATEUR; without a file the
            // target has only two parts.
            val avecFichier = if (fichier == null) "" else "$SEPARATEUR$fichier"
            return Destination(Ecran.FICHE_TITRE, artiste + SEPARATEUR + titre + avecFichier)
        }

        fun rechercheTitres(saisie: String = "") = Destination(Ecran.RECHERCHE_TITRES, saisie)

        fun playlists(cle: String = "") = Destination(Ecran.PLAYLISTS, cle)

        /** Relit un écran sauvegardé. null si le code ne désigne aucun écran. */
        fun depuis(code: String): Destination? {
            // A name that matches no Ecran entry yields null rather than a default page.
            val ecran = Ecran.entries.find { it.name == code.substringBefore(':') } ?: return null
            // Only the first ':' splits, so the target may itself hold colons: "FICHE_TITRE:a:b"
            // gives param "a:b". With no colon, the target is "".
            return Destination(ecran, code.substringAfter(':', ""))
        }
    }
}
