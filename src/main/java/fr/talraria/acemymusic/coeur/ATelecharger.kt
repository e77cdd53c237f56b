package fr.talraria.acemymusic.coeur

/**
 * « À télécharger » : parmi les chansons voulues, celles dont aucun fichier n'est
 * connu de l'index local. Objet pur, testé sans Android.
 */
object ATelecharger {

    enum class Origine(val libelle: String) {
        AIME("titre aimé"),
        IDENTIFIE("identifié"),
        ENTENDU("entendu à la radio, reconnaissance à confirmer"),
    }

    data class Voulu(
        val artiste: String,
        val titre: String,
        val station: String?,
        val le: Long,
        val origine: Origine,
    ) {
        /**
         * Two entries with the same key count as one song; the grouping in calculer relies on
         * this.
         */
        val cle: String get() = Normalisation.cleAime(artiste, titre)
    }

    enum class Tri(val libelle: String) {
        DATE("Par date"),
        STATION("Par station"),
    }

    /**
     * total counts distinct songs, not entries, and presents plus absents.size always equals
     * total.
     */
    data class Etat(val absents: List<Voulu>, val presents: Int, val total: Int)

    /**
     * Ne liste que l'absent, dans l'ordre demandé. Une chanson présente plusieurs fois
     * se montre une seule fois, à sa date la plus récente. On compte aussi les présents
     * et le total. [nomStation] sert uniquement au tri par station.
     */
    fun calculer(
        voulus: List<Voulu>,
        index: Map<String, Long>,
        tri: Tri = Tri.DATE,
        nomStation: (String) -> String = { it },
    ): Etat {
        // Entries with a blank title are dropped before grouping, so they count in neither
        // presents nor total.
        val effectifs = voulus.filter { it.titre.isNotBlank() }
        // Une entrée par chanson: la plus récente gagne, station comprise. L'historique
        // peut nommer deux stations pour la même chanson, on n'en retient qu'une.
        val uniques = effectifs.groupBy { it.cle }.values.map { groupe -> groupe.maxByOrNull { it.le }!! }
        val absents = uniques.filter { IndexLocal.fichier(index, it.artiste, it.titre) == null }
        return Etat(
            absents = when (tri) {
                Tri.DATE -> absents.sortedByDescending { it.le }
                // Les chansons sans station passent en dernier.
                Tri.STATION -> absents.sortedWith(
                    compareBy<Voulu> { it.station?.let(nomStation)?.lowercase() ?: "￿" }.thenByDescending { it.le })
            },
            presents = uniques.size - absents.size,
            total = uniques.size,
        )
    }
}
