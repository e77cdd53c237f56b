package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 29 : taguer un dossier (classement Sûrs / À vérifier / Non identifiés, proposition de tags). */
class TagsDossierTest {
    private val rec = "aaaaaaaa-1111-4222-8333-444455556666"
    private val rel = "bbbbbbbb-1111-4222-8333-444455556666"
    private val grp = "cccccccc-1111-4222-8333-444455556666"
    private val album = ParutionAcoustid(rel, "Moon Safari", type = "album", annee = 1998, date = "1998-01-16",
        numero = "3/10", groupeMbid = grp)

    private fun prop(score: Double, duree: Int = 200, parutions: List<ParutionAcoustid> = listOf(album)) =
        PropositionAcoustid(rec, "Sexy Boy", listOf("Air"), score = score, duree = duree,
            acoustid = "dddddddd-1111-4222-8333-444455556666", parutions = parutions)

    private val fichier = TagsDossier.Fichier("Air - Sexy Boy.mp3", "Air", "Sexy Boy", 201.0)

    @Test
    fun unAccordCompletEstSurEtCoche() {
        val c = TagsDossier.classer(fichier, listOf(prop(0.95)))
        assertEquals(TagsDossier.Colonne.SURS, c.laColonne)
        assertEquals(listOf("accord"), c.raisons)
        assertTrue(c.coche)
        assertFalse(TagsDossier.classer(fichier.copy(controle = true), listOf(prop(0.95))).coche)
        val p = c.proposition!!
        assertEquals("Moon Safari", p.album)
        assertEquals(listOf(rec), p.ids["mb_recording"])
        assertEquals(listOf(rel), p.ids["mb_album"])
        assertEquals(listOf(grp), p.ids["mb_releasegroup"])
        assertEquals(listOf("https://coverartarchive.org/release/$rel/front-250",
            "https://coverartarchive.org/release-group/$grp/front-250"), p.pochettes)
        assertNull(c.mbAChercher)
    }

    @Test
    fun lesReglesDeClassementSeSuiventDansLOrdre() {
        assertEquals(listOf("long"), TagsDossier.classer(fichier.copy(long = true, libre = true), null, "x").raisons)
        assertEquals(listOf("libre"), TagsDossier.classer(fichier.copy(libre = true), null, "x").raisons)
        val err = TagsDossier.classer(fichier, null, "délai")
        assertEquals("empreinte impossible : délai", err.raison)
        assertEquals(TagsDossier.Colonne.NON_IDENTIFIES, err.laColonne)
        assertEquals(listOf("inconnu"), TagsDossier.classer(fichier, emptyList()).raisons)
        val faux = TagsDossier.classer(fichier, listOf(prop(0.4)))
        assertEquals(listOf("faux"), faux.raisons)
        assertEquals(rec, faux.mbid)
        // 63 % et durée à 11 s : douteux et durée en désaccord ; sans origine, « compilation ».
        val v = TagsDossier.classer(fichier, listOf(prop(0.9, duree = 212, parutions = emptyList())))
        assertEquals(TagsDossier.Colonne.A_VERIFIER, v.laColonne)
        assertEquals(listOf("compilation", "duree", "douteux"), v.raisons)
        assertEquals(rec, v.mbAChercher)
        assertFalse(v.coche)
    }

    @Test
    fun uneOrigineDeGroupeNeDonneQueLaPochetteDuGroupe() {
        val groupe = album.copy(mbid = grp, groupe = true)
        val p = TagsDossier.proposition(prop(0.9), groupe)
        assertNull(p.ids["mb_album"])
        assertEquals(listOf("https://coverartarchive.org/release-group/$grp/front-250"), p.pochettes)
        assertEquals(mapOf("titre" to "Sexy Boy", "artiste" to "Air", "album" to "Moon Safari",
            "annee" to 1998, "piste" to "3/10"), p.champs())
        val sansOrigine = prop(0.9, parutions = emptyList())
        assertTrue(TagsDossier.aChercher(sansOrigine))
        assertFalse(TagsDossier.aChercher(sansOrigine, mapOf(rec to emptyList())))
        assertEquals(album, TagsDossier.origine(sansOrigine, mapOf(rec to listOf(album))))
    }
}
