package fr.talraria.acemymusic.coeur.importation

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Lecteur générique des exports de listes : tableaux CSV (séparateur détecté), playlists M3U et XSPF.
 */
internal object LecteurGenerique {

    /** Suffixes des fichiers acceptés par [garder]. */
    val EXTENSIONS: List<String> = listOf("", "", "", "", "", "")

    // En-têtes reconnus pour chaque colonne canonique, par ordre de préférence.
    private val COLONNES: Map<String, List<String>> = mapOf(
        "artiste" to listOf(
            "artist", "artiste", "artist name", "artist name(s)", "artist names", "artists",
            "interprete", "interprète", "creator", "artist name 1",
        ),
        "titre" to listOf(
            "title", "titre", "track", "track name", "song", "song title", "name", "", "morceau",
        ),
        "album" to listOf("album", "album name", "album title"),
        "duree" to listOf("duration", "durée", "duree", "duration (ms)", "length", "track duration (ms)"),
        "" to listOf(""),
    )

    private val DUREE_HMS = Regex("")
    private val FINS_DE_LIGNE = Regex("")

    /** `true` si [nom] finit par une des [EXTENSIONS], sans tenir compte de la casse. */
    fun garder(nom: String): Boolean = EXTENSIONS.any { nom.lowercase().endsWith(it) }

    /**
     * La durée en ms d'une cellule ([texte]), ou `null` si elle n'en est pas une.
     *
     * Un nombre nu est pris en secondes, sauf selon le nom de la [colonne] ou s'il dépasse
     * 36 000 : il est alors déjà en ms.
     */
    fun dureeMs(texte: String?, colonne: String = ""): Long? {
        val normee = texte?.trim().orEmpty()
        DUREE_HMS.matchEntire(normee)?.let { match ->
            val (heures, minutes, secondes) = match.groupValues.drop(1).map { it.toLongOrNull() ?: 0L }
            return ((heures * 60 + minutes) * 60 + secondes) * 1000
        }
        if (normee.isEmpty() || normee.any { it !in '0'..'9' }) return null
        val nombre = normee.toLongOrNull() ?: return null
        val enMs = "" in colonne.lowercase() || nombre > 36_000L
        return if (enMs) nombre else nombre * 1000
    }

    /** Colonnes canoniques repérées parmi les [entetes] : canonique → en-tête réel (casse conservée), ou `null`. */
    private fun colonnes(entetes: List<String>): Map<String, String?> {
        val parHomonyme = entetes
            .filter { it.isNotEmpty() }
            .associateBy { it.trim().lowercase() }
        return COLONNES.mapValues { (_, homonymes) ->
            homonymes.firstNotNullOfOrNull { parHomonyme[it] }
        }
    }

    private fun csv(texte: String): List<TitreImporte> {
        val table = CsvImport.lire(texte, CsvImport.separateur(texte))
        val colonnes = colonnes(table.entetes)
        val artiste = colonnes["artiste"] ?: return emptyList()
        val titre = colonnes["titre"] ?: return emptyList()
        return table.lignes.map { ligne ->
            titreImporte(
                artiste = ligne[artiste],
                titre = ligne[titre],
                album = ligne[colonnes["album"]],
                dureeMs = colonnes["duree"]?.let { dureeMs(ligne[it], it) },
                ligne[colonnes[""]],
            )
        }
    }

    /** [Pair]`(artiste, titre)` tirés d'un `Artiste - Titre` ; à défaut, un artiste vide et le libellé entier. */
    private fun artisteTitre(libelle: String): Pair<String, String> {
        val position = libelle.indexOf(" - ")
        return if (position >= 0) {
            libelle.substring(0, position) to libelle.substring(position + 3)
        } else {
            "" to libelle
        }
    }

    private fun m3u(texte: String): List<TitreImporte> = texte
        .split(FINS_DE_LIGNE)
        .filter { it.uppercase().startsWith("#EXTINF:") }
        .map { fiche ->
            val libelle = fiche.substring(8)
            val virgule = libelle.substringBefore(',')
            val titreLibre = if ("," in libelle) libelle.substringAfter(',') else ""
            val secondes = virgule.trim().split(" ").first()
                .takeIf { it.isNotEmpty() && it.all { car -> car in '0'..'9' } }
            val (artiste, titre) = artisteTitre(titreLibre.trim())
            titreImporte(
                artiste = artiste,
                titre = titre,
                dureeMs = secondes?.toLongOrNull()?.times(1000),
            )
        }

    private fun xspf(texte: String): List<TitreImporte> {
        // Refuse les DTD et entités : les fichiers ouverts ne sont pas fiables.
        if (texte.contains("<!DOCTYPE", ignoreCase = true) || texte.contains("<!ENTITY", ignoreCase = true)) {
            return emptyList()
        }
        val racine = runCatching {
            val constructeur = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
            }.newDocumentBuilder()
            constructeur.parse(InputSource(StringReader(texte))).documentElement
        }.getOrNull() ?: return emptyList()

        val fiches = mutableListOf<Element>()
        fun parcourir(element: Element) {
            if (element.nom() == "track") fiches.add(element)
            for (i in 0 until element.childNodes.length) {
                (element.childNodes.item(i) as? Element)?.let(::parcourir)
            }
        }
        parcourir(racine)
        return fiches.map { fiche ->
            titreImporte(
                artiste = fiche.enfant("creator"),
                titre = fiche.enfant("title"),
                album = fiche.enfant("album"),
                dureeMs = fiche.enfant("duration").takeIf { it.isNotEmpty() && it.all { car -> car in '0'..'9' } }?.toLongOrNull(),
            )
        }
    }

    /** Le nom local d'un élément XML, sans préfixe d'espace de noms. */
    private fun Element.nom(): String = localName ?: tagName.substringAfter(':')

    /** Le texte du premier enfant direct nommé [nom], ou chaîne vide. */
    private fun Element.enfant(nom: String): String = (0 until childNodes.length)
        .map { childNodes.item(it) }
        .filterIsInstance<Element>()
        .firstOrNull { it.nom() == nom }
        ?.textContent
        ?.trim()
        .orEmpty()

    /** Le nom du fichier [nom], sans chemin ni extension. */
    private fun racineNom(nom: String): String {
        val feuille = nom.substringAfterLast('/')
        val point = feuille.lastIndexOf('.')
        return if (point > 0 && point < feuille.length - 1) feuille.substring(0, point) else feuille
    }

    /** L'extension de [nom], en minuscules et avec son point ; chaîne vide si aucune. */
    private fun extension(nom: String): String {
        val feuille = nom.substringAfterLast('/')
        val point = feuille.lastIndexOf('.')
        return if (point > 0 && point < feuille.length - 1) feuille.substring(point).lowercase() else ""
    }

    /** Lit le fichier [nom] ; `null` si aucun titre exploitable n'a été trouvé. */
    fun lireFichier(nom: String, octets: ByteArray): ListeImportee? {
        val texte = SourcesImport.decoder(octets)
        val titres = when (extension(nom)) {
            "" -> xspf(texte)
            "", "" -> m3u(texte)
            else -> csv(texte)
        }.filter { it.titre.isNotEmpty() }
        if (titres.isEmpty()) return null
        return ListeImportee(racineNom(nom), titres)
    }

    /**
     * Lit les [entrees] d'un export (seuls les fichiers directs sont lus).
     * `null` si rien n'a été trouvé d'exploitable.
     */
    fun lire(entrees: List<EntreeExport>): ExportLu? {
        val listes = entrees.filter { it.direct }.mapNotNull { entree ->
            lireFichier(entree.nom, entree.octets)
        }
        if (listes.isEmpty()) return null
        return ExportLu(service = "fichier", listes = listes)
    }
}
