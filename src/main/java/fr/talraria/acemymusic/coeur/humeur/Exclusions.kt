package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.Ecartes
import fr.talraria.acemymusic.coeur.TitreEcarte

/**
 * Fonctions sans état pour gérer les titres exclus, globalement ou par humeur.
 */
object Exclusions {

    /** Génère la clé stable d'une paire (artiste, titre) — identique pour toutes les listes. */
    fun cle(artiste: String, titre: String): String = Ecartes.cle(artiste, titre)

    /**
     * Ensemble des clés actuellement exclues : globales ∪ celles de l'humeur courante.
     */
    fun cles(e: ExclusionsHumeur, humeurId: String?): Set<String> {
        val globales = Ecartes.cles(e.toutes)
        // With no current mood, only global keys count.
        val locales = humeurId
            ?.let { Ecartes.cles(e.parHumeur[it].orEmpty()) }
            ?: emptySet()
        return globales + locales
    }

    /** Clés exclues globalement. */
    fun clesToutes(e: ExclusionsHumeur): Set<String> = Ecartes.cles(e.toutes)

    /** Vrai ssi le titre est exclu (globalement ou pour l'humeur courante). */
    fun estExclu(e: ExclusionsHumeur, humeurId: String?, artiste: String, titre: String): Boolean =
        cle(artiste, titre) in cles(e, humeurId)

    /**
     * Exclut un titre pour l'humeur donnée. Si titre vide ou blanc, no-op silencieux.
     */
    fun exclure(
        e: ExclusionsHumeur,
        humeurId: String,
        artiste: String,
        titre: String,
        le: Long,
    ): ExclusionsHumeur {
        if (titre.isBlank()) return e
        val liste = Ecartes.ecarter(e.parHumeur[humeurId].orEmpty(), artiste, titre, le)
        return e.copy(parHumeur = e.parHumeur + (humeurId to liste))
    }

    /** Réintègre un titre (par clé) dans la liste de l'humeur donnée ; les listes vides sont retirées. */
    fun reintegrer(e: ExclusionsHumeur, humeurId: String, cle: String): ExclusionsHumeur {
        val liste = Ecartes.rappeler(e.parHumeur[humeurId].orEmpty(), cle)
        // Removes every empty list from the map, so a mood with nothing excluded has no entry at
        // all.
        val nouvelles = (e.parHumeur + (humeurId to liste)).filterValues { it.isNotEmpty() }
        return e.copy(parHumeur = nouvelles)
    }

    /** Réintègre un titre (par clé) dans la liste globale `toutes`. */
    fun reintegrerPartout(e: ExclusionsHumeur, cle: String): ExclusionsHumeur =
        e.copy(toutes = Ecartes.rappeler(e.toutes, cle))

    /**
     * Drops the mood's whole list; global exclusions in `toutes` are kept.
     */
    fun oublier(e: ExclusionsHumeur, humeurId: String): ExclusionsHumeur =
        e.copy(parHumeur = e.parHumeur - humeurId)

    /**
     * Migration unique : déverse les anciens écartés globaux de l'app
     * dans `toutes`. Idempotent via le flag `migre`.
     * Retourne (état mis à jour, nombre de titres migrés).
     */
    fun migrer(
        e: ExclusionsHumeur,
        anciens: List<TitreEcarte>,
    ): Pair<ExclusionsHumeur, Int> {
        // Once `migre` is set, the state comes back unchanged with 0, so repeated calls never
        // import twice.
        if (e.migre) return e to 0
        val cles = Ecartes.cles(e.toutes)
        // Drops titles already in `toutes`, then duplicates within `anciens`, so the count covers
        // only new entries. With `toutes` = [A] and `anciens` = [A, B, B], one B is added and 1 is
        // returned.
        val aImporter = anciens
            .filter { (cle(it.artiste, it.titre)) !in cles }
            .distinctBy { cle(it.artiste, it.titre) }
        return e.copy(
            toutes = e.toutes + aImporter,
            migre = true,
        ) to aImporter.size
    }
}
