package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.Nettoyage
import fr.talraria.acemymusic.coeur.menage.ReglesCommunes.cleArtiste
import fr.talraria.acemymusic.coeur.menage.ReglesCommunes.graphiePreferee
import fr.talraria.acemymusic.coeur.menage.ReglesCommunes.invites
import fr.talraria.acemymusic.coeur.menage.ReglesCommunes.reparerEncodage

/**
 * Un artiste = une fiche, même graphie partout.
 *
 * Les fiches sont regroupées par clé d'artiste principal ; un groupe qui porte plusieurs
 * graphies, ou une graphie à nettoyer, donne un constat et les corrections d'artiste associées.
 */
object VariantesArtiste : Detecteur {

    /** L'artiste retenu comme fiche : tête d'une collaboration, encodage réparé. */
    fun principal(artiste: String): String =
        invites(artiste).first.let { reparerEncodage(it) ?: it }

    /**
     * Les clés d'artiste dont le groupe porte plusieurs graphies, ou une graphie à nettoyer.
     */
    fun clesEnDouble(fiches: List<FicheMenage>): Set<String> =
        fiches.filter { it.fiche.artiste.isNotBlank() }
            .groupBy { cleArtiste(principal(it.fiche.artiste)) }
            .filter { (cle, _) -> cle.isNotEmpty() }
            .filter { (_, groupe) ->
                val graphies = groupe.map { invites(it.fiche.artiste).first }.distinct()
                // Spellings are compared on the raw head of the collaboration, before encoding
                // repair, so a repairable spelling counts as a separate variant. Keep this test
                // identical to the one in detecter.
                graphies.size > 1 || graphies.any { Nettoyage.sansTopic(it) != it }
            }
            .keys

    /**
     * Same grouping and filters as clesEnDouble. Blank artists and empty keys are skipped, and the
     * largest groups come first.
     */
    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        return fiches.filter { it.fiche.artiste.isNotBlank() }
            .groupBy { cleArtiste(principal(it.fiche.artiste)) }
            .filter { (cle, _) -> cle.isNotEmpty() }
            .mapNotNull { (_, groupe) ->
                val graphies = groupe.groupingBy { invites(it.fiche.artiste).first }.eachCount()
                // Une seule graphie et rien à nettoyer : rien à signaler.
                if (graphies.size < 2 && graphies.keys.none { Nettoyage.sansTopic(it) != it }) return@mapNotNull null

                // The choice is made from the number of fiches per spelling. Corrections always
                // rewrite invited artists as " feat. " followed by the guest part.
                val retenue = graphiePreferee(graphies)

                // On n'écrit que sur ce qui peut l'accepter.
                val corrections = groupe.filter { it.tagsEcrivables }.mapNotNull { menage ->
                    val (principal, collabs) = invites(menage.fiche.artiste)
                    // On ne reprend que la tête d'une collaboration, le ou les invités sont conservés.
                    if (principal == retenue) null else
                        tags(
                            menage,
                            mapOf(ChampTag.ARTISTE to retenue + (collabs?.let { " feat. $it" } ?: "")),
                        )
                }

                // Les autres graphies, de la plus fréquente à la moins fréquente, puis la graphie retenue.
                val detail = buildString {
                    // For example, with {"the beatles"=2, "Beatles"=1, "The Beatles"=5} and "The
                    // Beatles" retained, this gives "the beatles (2) · Beatles (1) → The Beatles".
                    append(graphies.filterKeys { it != retenue }.entries
                        .sortedByDescending { it.value }
                        .joinToString(" · ") { "${it.key} (${it.value})" })
                    append(" → ").append(retenue)
                }

                // ids covers the whole group, including fiches that are already correct or not
                // writable.
                Constat(
                    type = TypeMenage.ARTISTES,
                    titre = retenue,
                    detail = detail,
                    ids = groupe.map { it.id },
                    corrections = corrections,
                )
            }
            .sortedByDescending { it.ids.size }
    }
}
