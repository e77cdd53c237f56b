/*
 * Tests the batch auto-identification decision. decider takes the current tags, the proposals, the
 * measured duration, the fields to write, whether a cover exists and the keys of refused tags. It
 * returns Retenue with the chosen proposal or AVerifier with a reason. Proposals pass in stages:
 * confirmed by sound fingerprint, duration within 10 s, then not already refused. exclusion and
 * the report helpers are checked last.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 30 : identification automatique par lots (décision par titre, compte rendu). */
class IdentificationAutoTest {
    private val actuels = ChampsTags(titre = "piste 3", artiste = "Air")
    /**
     * By default a proposal comes from MusicBrainz, matches by fingerprint, lasts 200 s and has a
     * cover URL; decider passes actuels, every ChampTag and a measured 201 s.
     */
    private fun prop(id: String, score: Int, duree: Int? = 200, via: ViaTags = ViaTags.EMPREINTE,
                     titre: String = "Sexy Boy", pochette: String? = "https://coverartarchive.org/x") =
        PropositionTags(SourceTags.MUSICBRAINZ, id, score, via, ChampsTags(titre = titre, artiste = "Air", album = "Moon Safari"),
            duree, pochette, null)

    private fun decider(ps: List<PropositionTags>, duree: Double? = 201.0, pochette: Boolean = false,
                        refuses: Set<String> = emptySet()) =
        IdentificationAuto.decider(actuels, ps, duree, ChampTag.entries.toSet(), pochette, refuses)

    @Test
    fun uneEmpreinteDeBonneDureeEstRetenueAvecSaPochette() {
        val d = decider(listOf(prop("a", 90))) as IdentificationAuto.Decision.Retenue
        assertEquals("a", d.proposition.id)
        assertTrue(d.ecritTags)
        assertEquals("Sexy Boy", d.choix.valeur(ChampTag.TITRE))
        assertEquals("https://coverartarchive.org/x", d.choix.pochetteUrl)
        // When the file already has a cover, the choice keeps no cover URL.
        val avecPochette = decider(listOf(prop("a", 90)), pochette = true) as IdentificationAuto.Decision.Retenue
        assertNull(avecPochette.choix.pochetteUrl)
    }

    @Test
    fun lesPropositionsSontFiltreesEtageParEtage() {
        fun motif(d: IdentificationAuto.Decision) = (d as IdentificationAuto.Decision.AVerifier).motif
        // A proposal matched only by text is not confirmed by sound.
        assertEquals("aucune proposition confirmée par le son",
            motif(decider(listOf(prop("a", 90, via = ViaTags.TEXTE)))))
        assertEquals("durée inconnue ou différente de plus de 10 s", motif(decider(listOf(prop("a", 90)), duree = null)))
        // An unknown duration and a 59 s difference (260 against 201) both fail the 10 s rule.
        assertEquals("durée inconnue ou différente de plus de 10 s", motif(decider(listOf(prop("a", 90, duree = 260)))))
        // The refusal key is built from title, artist and album. When the first proposal is
        // refused, the next one that passes (b, titled Kelly) is retained.
        val refus = setOf(DernierMot.cle(TagsConnus(titre = "Sexy Boy", artiste = "Air", album = "Moon Safari")))
        assertEquals("tags déjà refusés", motif(decider(listOf(prop("a", 90)), refuses = refus)))
        val autre = decider(listOf(prop("a", 90), prop("b", 80, titre = "Kelly")), refuses = refus)
        assertEquals("b", (autre as IdentificationAuto.Decision.Retenue).proposition.id)
    }

    @Test
    fun lesExclusionsEtLeCompteRendu() {
        // With the first flag true the file is set by hand, and that reason wins over "ro", which
        // otherwise marks it read-only. Without "ro" or the flags, nothing is excluded. The report
        // uses the singular for 1 and the plural for 2.
        assertEquals("réglé à la main", IdentificationAuto.exclusion(IdentificationAuto.Fichier(true, true, "ro")))
        assertEquals("lecture seule", IdentificationAuto.exclusion(IdentificationAuto.Fichier(false, false, "ro")))
        assertNull(IdentificationAuto.exclusion(IdentificationAuto.Fichier(false, false)))
        assertEquals("1 identifié et rangé, 2 à vérifier", IdentificationAuto.compteRendu(1, 2))
        assertEquals("2 identifiés et rangés, 0 à vérifier", IdentificationAuto.compteRendu(2, 0))
        assertEquals(listOf("tags écrits, non rangés : a — e"), IdentificationAuto.lignesNonRanges(listOf("a" to "e")))
    }
}
