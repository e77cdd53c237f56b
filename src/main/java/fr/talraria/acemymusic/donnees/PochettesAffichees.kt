package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ChoixPochette

/**
 * Détails communs de l'éditeur de pochettes : où trouver le fichier
 * d'un (artiste, titre) et assembler l'état d'une entrée.
 */
object PochettesAffichees {

    /** Le fichier indexé d'un (artiste, titre), s'il existe. */
    fun fichierDuTitre(app: RadiosApp, artiste: String, titre: String): FichierIndexe? =
        app.locaux.fichier(artiste, titre)?.let { app.locaux.fiche(it) }

    /** La pochette du fichier du titre, s'il existe. */
    fun pochetteFichierDuTitre(app: RadiosApp, artiste: String, titre: String): String? =
        fichierDuTitre(app, artiste, titre)?.let { app.pochettesFichiers.pour(it) }

    /** Le choix affiché pour un (artiste, titre) : le logo seul quand il est demandé. */
    fun titre(
        app: RadiosApp, artiste: String, titre: String, stationId: String?,
        sources: List<String>, logo: String?,
    ): ChoixPochette.Entree {
        // This is checked before any cover lookup, so a logo-only entry never reads the chosen,
        // found or file cover.
        val logoSeulement = app.pochettes.logoSeulement(artiste, titre, stationId)
        return if (logoSeulement) {
            ChoixPochette.Entree(radio = true, logo = logo)
        } else {
            ChoixPochette.Entree(
                choisie = app.pochettes.pour(artiste, titre),
                titre = sources,
                fichier = pochetteFichierDuTitre(app, artiste, titre),
                auto = app.pochettes.auto(artiste, titre),
                logo = logo,
            )
        }
    }

    /** Le choix affiché pour un fichier, et pour les identités associées à sa clé. */
    fun fichier(
        app: RadiosApp, id: Long,
        artiste: String, titre: String, fichier: String?,
    ): ChoixPochette.Entree {
        // The file's own (artiste, titre) comes first, so its chosen and found covers win over
        // those of associated keys. Keys that titreDeCle cannot read are dropped.
        val identites: List<Pair<String, String>> =
            listOf(artiste to titre) + app.locaux.titresAssocies(id).mapNotNull(ChoixPochette::titreDeCle)
        // Choices from every identity are joined in that order, and duplicates are kept.
        return ChoixPochette.Entree(
            fichierSeul = true,
            choisie = identites.firstNotNullOfOrNull { (a, t) -> app.pochettes.pour(a, t) },
            titre = identites.flatMap { (a, t) -> app.pochettes.sourcesTitre(a, t) },
            fichier = fichier,
            auto = identites.firstNotNullOfOrNull { (a, t) -> app.pochettes.auto(a, t) },
        )
    }
}
