package fr.talraria.acemymusic.coeur

/**
 * Le filtre de la recherche-à-compléter.
 *
 * La recherche porte sur l'artiste, le titre, la station et le nom du fichier proposé.
 *
 * Pure : les libellés utiles (station, fichier associé) sont résolus par l'appelant.
 */
object RechercheACompleter {

    /** Ordre d'affichage de la liste. */
    enum class Tri(val libelle: String) {
        RECENT("Récent"),
        ARTISTE("Artiste"),
        TITRE("Titre"),
        STATION("Station"),
        DIFFUSIONS("Diffusions");

        companion object {
            fun depuis(nom: String?): Tri = entries.firstOrNull { it.name == nom } ?: RECENT
        }
    }

    /** Texte dans lequel on cherche : métadonnées et fichier proposé. */
    fun texte(c: Manquants.Classe, station: (String) -> String, fichier: (Long) -> String): String {
        val cible = c.etat as? EtatTitre.AAssocier
        val fichierPropose = cible?.suggestion?.fichier?.let(fichier)
        return Recherche.normaliser(
            listOfNotNull(c.voulu.artiste, c.voulu.titre, c.voulu.station?.let(station), fichierPropose)
                .joinToString(" "),
        )
    }

    fun appliquer(
        l: List<Manquants.Classe>, q: String, tri: Tri,
        station: (String) -> String, fichier: (Long) -> String,
    ): List<Manquants.Classe> {
        val mots = Recherche.mots(q)
        val filtre =
            if (mots.isEmpty()) l
            else l.filter { c ->
                val foin = texte(c, station, fichier)
                mots.all { Recherche.contient(foin, it) }
            }
        return trier(filtre, tri, station)
    }

    //départage par `le`, le plus récent d'abord
    fun trier(
        l: List<Manquants.Classe>, tri: Tri, station: (String) -> String,
    ): List<Manquants.Classe> = when (tri) {
        Tri.RECENT     -> l.sortedByDescending { it.voulu.le }
        Tri.ARTISTE    -> l.trierParCle { Recherche.normaliser(it.voulu.artiste + " " + it.voulu.titre) }
        Tri.TITRE      -> l.trierParCle { Recherche.normaliser(it.voulu.titre + " " + it.voulu.artiste) }
        Tri.STATION    -> l.map { it to (it.voulu.station?.let { s -> Recherche.normaliser(station(s)) } ?: "") }
            .sortedWith(compareBy<Pair<Manquants.Classe, String>> { it.second }
                .thenByDescending { it.first.voulu.le })
            .map { it.first }
        Tri.DIFFUSIONS -> l.sortedWith(compareByDescending<Manquants.Classe> { it.voulu.diffusions }
            .thenByDescending { it.voulu.le })
    }

    /** Les fichiers que des titres de la liste proposent, sans doublons. */
    fun fichiersProposes(l: List<Manquants.Classe>): List<Long> =
        l.mapNotNull { (it.etat as? EtatTitre.AAssocier)?.suggestion?.fichier }.distinct()

    /** Les titres dont la suggestion est sûre et associable compte tenu de l'écoute du fichier. */
    fun associables(l: List<Manquants.Classe>, ecoute: (Long) -> Boolean): List<Manquants.Classe> =
        l.filterNot {
            val s = (it.etat as? EtatTitre.AAssocier)?.suggestion ?: return@filterNot true
            s.peutEtre || !EcouteCandidat.associable(s.source, ecoute(s.fichier))
        }
}
