package fr.talraria.acemymusic.coeur

import java.util.Comparator

/**
 * Le meilleur fichier d'un groupe de doublons. **Pur** (sur [FicheBiblio]).
 *
 * Les fichiers suspects ([Qualite.suspect]) passent toujours après les autres. Ensuite, à
 * suspicion égale : débit le plus haut, sans-perte, durée la plus longue, Artiste + Titre
 * renseignés, taille la plus grande, puis le plus petit id pour départager.
 *
 * [ordonner] applique le même ordre à un groupe de morceaux ; ceux sans fiche vont en fin de liste.
 */
object MeilleurFichier {
    /** Version de la règle de choix. */
    const val VERSION = 1

    /** Codecs sans perte. */
    val SANS_PERTE = setOf("flac", "wav", "alac", "aiff", "aif", "ape", "wv")

    /**
     * The format is lowercased before lookup, so "FLAC" matches. Entries in SANS_PERTE must stay
     * lowercase.
     */
    private fun sansPerte(f: FicheBiblio) = f.format.lowercase() in SANS_PERTE

    private fun artisteEtTitre(f: FicheBiblio) = f.artiste.isNotBlank() && f.titre.isNotBlank()

    /** [ordre] sans le critère de suspicion ; départage final par id croissant. */
    private val aQualiteEgale: Comparator<FicheBiblio> =
        compareByDescending<FicheBiblio> { it.debitKbps ?: -1 }
            .thenByDescending { sansPerte(it) }
            .thenByDescending { it.dureeMs }
            .thenByDescending { artisteEtTitre(it) }
            .thenByDescending { it.taille }
            .thenBy { it.id }

    /** Le fichier recommandé en tête : les non suspects d'abord, puis [aQualiteEgale]. */
    val ordre: Comparator<FicheBiblio> =
        compareBy<FicheBiblio> { Qualite.suspect(Qualite.codes(it)) }
            .then(aQualiteEgale)

    /**
     * Returns null on an empty list. The minimum is the recommended file because ordre puts the
     * best first.
     */
    fun meilleur(l: List<FicheBiblio>): FicheBiblio? = l.minWithOrNull(ordre)

    /** Le groupe entier, du recommandé au plus faible — les morceaux sans fiche viennent en fin de liste. */
    fun ordonner(morceaux: List<Morceau>, fiches: Map<Long, FicheBiblio>): List<Morceau> {
        // Partition keeps input order, so tracks without a sheet are appended in their original
        // order, unsorted.
        val connus = morceaux.partition { it.id in fiches }
        val suspects = connus.first.associate { it.id to Qualite.suspect(Qualite.codes(fiches.getValue(it.id))) }
        // False sorts before true, so non-suspect files come first. Suspicion is computed once per
        // track above, not on every comparison.
        return connus.first.sortedWith(compareBy<Morceau> { suspects.getValue(it.id) }
            .then { a, b -> aQualiteEgale.compare(fiches.getValue(a.id), fiches.getValue(b.id)) }) + connus.second
    }
}
