/*
 * Converts between ListeDemandee and XSPF text under the MyMUSIC/1 contract, checking the contract
 * rules in both directions. encoder runs verifier first and then builds the XML by string
 * concatenation: piste writes each track, meta writes each rel-tagged value, and echapper escapes
 * every free-text value. decoder parses the text through lire into a namespace-aware DOM, gathers
 * the playlist's meta values by rel, turns each track into a TitreDemande through titre, and runs
 * verifier again on the result. Contract violations and parser errors are raised as
 * ContratInvalide, and the object keeps no mutable state.
 */
package fr.talraria.contrat.mymusic1

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Codec XSPF du contrat MyMUSIC/1.
 *
 * Le format est XSPF, sur le namespace `http://xspf.org/ns/0/`.
 *
 * Garde-fou : le décodeur rejette tout `<location>`
 * et toute valeur qui n'est pas une adresse MusicBrainz d'enregistrement
 * (`https://musicbrainz.org/recording/<uuid>`). À l'encodage, aucun
 * `<location>` n'est jamais écrit.
 */
object Xspf {
    private const val PREFIXE_MBID = "https://musicbrainz.org/recording/"

    // Rel URI de la version du schéma et des extensions du contrat.
    private const val REL_VERSION = "https://acemymusic.fr/protocole/mymusic-1/version"
    private const val REL_STATION = "https://acemymusic.fr/protocole/mymusic-1/station"
    private const val REL_DIFFUSE_A = "https://acemymusic.fr/protocole/mymusic-1/diffuse_a"
    private const val REL_CONTEXTE = "https://acemymusic.fr/protocole/mymusic-1/contexte"

    /**
     * Used with matches, so the whole string must fit: 8-4-4-4-12 hex digits in either case.
     * decoder lowercases the value after matching, while verifier accepts uppercase as it is
     * given.
     */
    private val MBID = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /** Encode une liste demandée en document XSPF `playlist`. */
    fun encoder(liste: ListeDemandee): String {
        // Checking comes first, so an invalid list raises before any XML is built.
        verifier(liste)
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">\n")
        sb.append("  <title>").append(echapper(liste.libelle)).append("</title>\n")
        // The version meta is always written, and decoder rejects any document whose version meta
        // is not exactly this value.
        meta(sb, "  ", REL_VERSION, "mymusic-1")
        meta(sb, "  ", REL_CONTEXTE, liste.contexte.code)
        liste.station?.let { meta(sb, "  ", REL_STATION, it) }
        sb.append("  <trackList>\n")
        for (t in liste.titres) sb.append(piste(t))
        sb.append("  </trackList>\n")
        sb.append("</playlist>\n")
        return sb.toString()
    }

    private fun piste(t: TitreDemande): String = buildString {
        append("    <track>\n")
        append("      <creator>").append(echapper(t.interprete)).append("</creator>\n")
        append("      <title>").append(echapper(t.titre)).append("</title>\n")
        t.dureeMs?.let { append("      <duration>").append(it).append("</duration>\n") }
        // The mbid is appended without escaping, because verifier has already limited it to hex
        // digits and dashes.
        t.mbid?.let { append("      <identifier>").append(PREFIXE_MBID).append(it).append("</identifier>\n") }
        t.station?.let { meta(this, "      ", REL_STATION, it) }
        // The value is written as its decimal string, which titre reads back with toLongOrNull.
        t.diffuseA?.let { meta(this, "      ", REL_DIFFUSE_A, it.toString()) }
        append("    </track>\n")
    }

    private fun meta(sb: StringBuilder, marge: String, rel: String, valeur: String) {
        sb.append(marge).append("<meta rel=\"").append(rel).append("\">")
            .append(echapper(valeur)).append("</meta>\n")
    }

    private fun echapper(t: String): String = buildString(t.length) {
        for (c in t) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\n', '\t' -> append(c)
            else -> if (c.code >= 0x20) append(c) // XML 1.0 interdit les autres contrôles
        }
    }

    /** Décode un document XSPF en liste demandée. [ContratInvalide] si le document viole le contrat. */
    fun decoder(xml: String): ListeDemandee {
        val racine = lire(xml)
        if (racine.localName != "playlist") throw ContratInvalide("racine `playlist` attendue")
        val playlistMeta = metas(racine)
        // A missing version meta gives null, which also fails this test and is reported as
        // "version inconnue : null".
        if (playlistMeta[REL_VERSION] != "mymusic-1") {
            throw ContratInvalide("version inconnue : ${playlistMeta[REL_VERSION]}")
        }
        val contexte = Contexte.depuisCode(playlistMeta[REL_CONTEXTE])
            ?: throw ContratInvalide("contexte inconnu : ${playlistMeta[REL_CONTEXTE]}")
        // Only the first trackList is read. If there is none, the track list is empty and verifier
        // rejects it.
        val trackList = enfants(racine, "trackList").firstOrNull()
        val titres = trackList?.let { enfants(it, "track") }.orEmpty().map(::titre)
        val liste = ListeDemandee(
            contexte = contexte,
            titres = titres,
            station = playlistMeta[REL_STATION]?.takeIf { it.isNotEmpty() },
            libelle = enfants(racine, "title").firstOrNull()?.textContent?.trim().orEmpty(),
        )
        verifier(liste)
        return liste
    }

    private fun titre(piste: Element): TitreDemande {
        // Any location child rejects the whole document, not just this track.
        if (enfants(piste, "location").isNotEmpty()) {
            throw ContratInvalide("`location` interdit : jamais de chemin ni d'adresse de fichier")
        }
        val meta = metas(piste)
        val identifier = texte(piste, "identifier")
        // An identifier that is absent gives null. One that is present with the wrong prefix or a
        // malformed UUID raises. For example, ".../recording/ABCDEF01-..." is accepted and
        // lowercased, while ".../artist/..." raises.
        val mbid = identifier
            ?.takeIf { it.startsWith(PREFIXE_MBID) }
            ?.removePrefix(PREFIXE_MBID)
            ?.takeIf { MBID.matches(it) }
            ?: if (identifier != null) {
                throw ContratInvalide("identifier : adresse MusicBrainz d'enregistrement attendue ($identifier)")
            } else null
        return TitreDemande(
            interprete = texte(piste, "creator").orEmpty(),
            titre = texte(piste, "title").orEmpty(),
            dureeMs = texte(piste, "duration")?.let {
                // A duration that is not a number raises here. A negative number parses and is
                // then rejected by verifier.
                it.toLongOrNull() ?: throw ContratInvalide("duration illisible : $it")
            },
            mbid = mbid?.lowercase(),
            station = meta[REL_STATION]?.takeIf { it.isNotEmpty() },
            diffuseA = meta[REL_DIFFUSE_A]?.toLongOrNull()
                ?: if (meta[REL_DIFFUSE_A] != null) {
                    throw ContratInvalide("diffuse_a illisible : ${meta[REL_DIFFUSE_A]}")
                } else null,
        )
    }

    /**
     * Returns null when the child is absent, and the trimmed text, possibly empty, when it is
     * present.
     */
    private fun texte(piste: Element, nom: String): String? =
        enfants(piste, nom).firstOrNull()?.textContent?.trim()

    /** Contrôles de cohérence du contrat (liste non vide, titres identifiés, mbid bien formé). */
    fun verifier(liste: ListeDemandee) {
        if (liste.titres.isEmpty()) throw ContratInvalide("une liste ne peut pas être vide (jamais de titre sans liste)")
        // Bounds the list at 500 tracks, so 501 raises.
        if (liste.titres.size > 500) throw ContratInvalide("plus de 500 titres")
        if (liste.libelle.isBlank()) throw ContratInvalide("title de la playlist vide")
        for (t in liste.titres) {
            if (t.interprete.isBlank() || t.titre.isBlank()) {
                throw ContratInvalide("creator et title obligatoires")
            }
            // A missing duration counts as 0 and passes.
            if ((t.dureeMs ?: 0L) < 0L) throw ContratInvalide("duration négative")
            t.mbid?.let { if (!MBID.matches(it)) throw ContratInvalide("mbid invalide : $it") }
        }
    }

    private fun metas(e: Element): MutableMap<String, String> {
        val metas = LinkedHashMap<String, String>()
        // A repeated rel keeps the last value. A meta without a rel attribute is stored under the
        // key "", because getAttribute returns an empty string for a missing attribute.
        for (m in enfants(e, "meta")) metas[m.getAttribute("rel")] = m.textContent.trim()
        return metas
    }

    // Les enfants directs sont comparés par nom local.
    private fun enfants(e: Element, nom: String): List<Element> {
        val résultat = java.util.ArrayList<Element>()
        // Walks only the sibling chain of the first child, so matching elements nested deeper are
        // ignored.
        var n = e.firstChild
        while (n != null) {
            if (n is Element && n.localName == nom) résultat.add(n)
            n = n.nextSibling
        }
        return résultat
    }

    private fun lire(xml: String): Element = try {
        // Namespace awareness is required: without it DOM leaves localName null, and every
        // localName comparison in this object would fail.
        val fabrique = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        // Mode sûr : traitement sécurisé et DOCTYPE interdit ; une fonctionnalité
        // non prise en charge par l'analyseur est ignorée.
        runCatching { fabrique.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
        runCatching { fabrique.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        fabrique.newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement
    } catch (e: ContratInvalide) {
        throw e
    } catch (e: Exception) {
        // Any parser exception, including one caused by a forbidden DOCTYPE, is turned into
        // ContratInvalide carrying the parser's message.
        throw ContratInvalide("XSPF illisible : ${e.message}")
    }
}
