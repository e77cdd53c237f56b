/*
 * Tests the "what's new" panel. The shipped JSON file is read into cleaned versions sorted newest
 * first. From the last version seen and the current one, decider chooses between nothing, the
 * first-launch case, and the points of the versions in between.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** « Quoi de neuf » (job 57) : le fichier livré et la décision d'affichage. */
class QuoiDeNeufTest {
    // Versions à un seul nombre : la comparaison à points repose sur un séparateur laissé vide.
    private val texte = """
        {"format":1,"versions":[
          {"version":"12","date":"2025-01-02T10:00","points":[{"texte":"Ancien"}]},
          {"version":"14","points":[{"genre":"corrigé","texte":"  Un\n  bug ","ticket":12},{"texte":"   "}],"verifier":["cle-a","Pas Valide","cle-a"]},
          {"version":"13","points":[{"genre":"???","texte":"Milieu"},{"texte":"un BUG"}]},
          {"version":"v1.5","points":[{"texte":"version mal formée"}]},
          {"version":"14","points":[{"texte":"doublon"}]},
          {"version":"16","points":[]}
        ]}
    """.trimIndent()

    @Test
    fun leFichierLivreSeLit() {
        // The working directory may be the module or its parent, so both asset paths are tried;
        // first throws if neither exists.
        val asset = listOf("src/main/assets", "../src/main/assets")
            .map { File(it, QuoiDeNeuf.FICHIER) }.first { it.exists() }
        val versions = QuoiDeNeuf.lire(asset.readText())
        assertTrue(versions.isNotEmpty())
        // Every shipped version must have points, and every point one of the known GENRES.
        assertTrue(versions.all { it.points.isNotEmpty() && it.points.all { p -> p.genre in QuoiDeNeuf.GENRES } })
    }

    @Test
    fun lesVersionsSontNettoyeesEtTriees() {
        val versions = QuoiDeNeuf.lire(texte)
        // v1.5 is malformed and 16 has no points, so both go. The second 14 is a duplicate and
        // loses to the first, and the rest sort newest first.
        assertEquals(listOf("14", "13", "12"), versions.map { it.version })
        val v14 = versions[0]
        // Whitespace is trimmed and collapsed, the genre is capitalised and the blank point is
        // dropped. verifier keeps a single cle-a, losing both the duplicate and the invalid key.
        assertEquals(listOf(PointNouveaute("Un bug", 12, "Corrigé")), v14.points)
        assertEquals(listOf("cle-a"), v14.verifier)
        // An unknown genre falls back to Ajouté, and a date keeps only its day, without the time.
        assertEquals("Ajouté", versions[1].points[0].genre)
        assertEquals("2025-01-02", versions[2].date)
        // Any format other than 1 yields no versions. A bare top-level array is also accepted, and
        // a 250-character text is cut to TEXTE_MAX.
        assertEquals(emptyList<VersionNouveautes>(), QuoiDeNeuf.lire("""{"format":2,"versions":[]}"""))
        val long = QuoiDeNeuf.lire("""[{"version":"3","points":[{"texte":"${"x".repeat(250)}"}]}]""").single().points.single().texte
        assertEquals(QuoiDeNeuf.TEXTE_MAX, long.length)
    }

    @Test
    fun lePanneauAnnonceLesVersionsSauteesSeulement() {
        val versions = QuoiDeNeuf.lire(texte)
        assertEquals(DecisionQuoiDeNeuf.PremierLancement, QuoiDeNeuf.decider(versions, null, "14"))
        // The -beta suffix is ignored, so 14 against 14 announces nothing.
        assertEquals(DecisionQuoiDeNeuf.Rien, QuoiDeNeuf.decider(versions, "14", "14-beta"))
        val d = QuoiDeNeuf.decider(versions, "12", "14") as DecisionQuoiDeNeuf.Annoncer
        assertEquals(listOf("14", "13"), d.versions.map { it.version })
        // Points run newest first, and un BUG is left out as the same text as Un bug except for
        // case.
        assertEquals(listOf("Un bug", "Milieu"), d.points.map { it.texte })
        assertEquals(listOf("cle-a"), d.verifier)
        // points draws from every version, including the one already seen.
        assertEquals(listOf("Ancien"), QuoiDeNeuf.points(versions, max = 10).filter { it.texte == "Ancien" }.map { it.texte })
    }
}
