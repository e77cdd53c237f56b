package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CandidatFiltre
import fr.talraria.acemymusic.coeur.Exclusion
import fr.talraria.acemymusic.coeur.FiltrageMaRadio
import fr.talraria.acemymusic.coeur.IdentiteFichier
import fr.talraria.acemymusic.coeur.SourceIdentite
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * Quels titres « Ma Radio » écarte, selon les réglages courants du filtre.
 */
object ExclusionsMaRadio {
    // Cache recalculable : tant que les réglages, les fiches (même instance) et les titres
    // sautés ne changent pas, le résultat précédent est rendu tel quel.
    @Volatile
    private var cle: Triple<Any?, Any?, Any?>? = null
    @Volatile
    private var cache: List<Exclusion> = emptyList()
    @Volatile
    private var idsCache: Set<Long> = emptySet()

    fun liste(radios: RadiosApp): List<Exclusion> {
        val filtres = radios.reglages.filtresMaRadio.value
        val fichiers = radios.locaux.fiches.value
        // Les enregistrements sont toujours sautés ; les longs seulement hors « Inclure les longs ».
        val enregistrements = radios.typesFichiers.enregistrements()
        val longs = if (filtres.inclureLongs) emptySet() else radios.typesFichiers.longs()
        val sautes = longs + enregistrements

        val nouvelleCle = Triple(filtres, fichiers, sautes)
        // Read the key once so every check uses the same snapshot.
        val k = cle
        // Settings and skipped ids are compared by equality, but the records map only by identity,
        // so a new map with the same content still triggers a recomputation.
        if (k != null && k.first == nouvelleCle.first && k.second === nouvelleCle.second &&
            k.third == nouvelleCle.third
        ) {
            return cache
        }
        if (!filtres.actif) {
            // Even with the filter off, ids() still returns the recordings, since they are added
            // after this branch.
            cache = emptyList()
        } else {
            val candidats = fichiers.values.map { f ->
                CandidatFiltre(f.biblio(), reconnu(f), f.id in sautes)
            }
            cache = FiltrageMaRadio.exclusions(filtres, candidats)
        }
        // Ensemble d'ids : union de ce que le filtre écarte et des enregistrements.
        idsCache = (cache.map { it.id } + enregistrements).toSet()
        // The key is stored only after cache and idsCache hold the new results.
        cle = nouvelleCle
        return cache
    }

    /** Ids exclus par la Ma Radio (quelle qu'en soit la raison) et ids des enregistrements. */
    fun ids(radios: RadiosApp): Set<Long> {
        // Called only to refresh idsCache when the key has changed.
        liste(radios)
        return idsCache
    }

    /** Titre « reconnu » (identifiable) : il a un MBID d'enregistrement, ou un artiste et un titre
     *  non vides qui ne viennent pas d'un nom de fichier sans artiste. */
    fun reconnu(f: FichierIndexe): Boolean {
        if (f.recordingMbid != null) return true
        val id = IdentiteFichier.de(f.biblio().morceau())
        return id.source != SourceIdentite.NOM_SANS_ARTISTE && id.artiste.isNotBlank() && id.titre.isNotBlank()
    }
}
