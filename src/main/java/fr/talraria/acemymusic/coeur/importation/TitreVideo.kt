package fr.talraria.acemymusic.coeur.importation

import fr.talraria.acemymusic.coeur.Nettoyage
import fr.talraria.acemymusic.coeur.NettoyageFichiers
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Devine la paire artiste/titre à partir des métadonnées d'une vidéo (titre de la vidéo + nom
 * de chaîne).
 *
 * Deux cas : les chaînes **« - Topic »** (la chaîne est déjà l'artiste, le titre vidéo est gardé tel quel) ;
 * et les autres chaînes, via la convention « Artiste - Titre » reconnue par le nettoyage des noms.
 * À défaut d'artiste ou de titre reconnu, on rend l'artiste de la chaîne et le titre vidéo.
 */
object TitreVideo {

    /** Nom de chaîne d'un « - Topic » : le nom de chaîne est déjà l'artiste. */
    private val TOPIC = Regex("""[-–—]\s*topic\s*$""", RegexOption.IGNORE_CASE)

    /** Suffixe « VEVO » : marquage de chaîne, pas partie du nom d'artiste. */
    private val VEVO = Regex("""\s*vevo\s*$""", RegexOption.IGNORE_CASE)

    /** Un nom de chaîne utilisable comme artiste : le marquage « - Topic » retiré, le VEVO aussi. */
    fun chaineArtiste(chaine: String?): String =
        VEVO.replace(Nettoyage.sansTopic(chaine.orEmpty().trim()), "").trim()

    /** Paire (artiste, titre) devinée. Garantit un titre non vide dès que le titre vidéo en a un. */
    fun artisteEtTitre(titreVideo: String?, chaine: String?): Pair<String, String> {
        val titre = titreVideo.orEmpty().trim()
        // A blank video title gives two empty strings, so callers see an empty titre here and
        // nowhere else.
        if (titre.isEmpty()) return "" to ""
        // The match runs on the raw channel name, case-insensitively, and accepts a hyphen, en
        // dash or em dash before "topic" at the end.
        if (TOPIC.containsMatchIn(chaine.orEmpty())) {
            // Chaîne « - Topic » : la chaîne sert d'artiste, le titre vidéo est gardé tel quel.
            return chaineArtiste(chaine) to titre
        }
        // Convention « Artiste - Titre » dans le titre, sinon (artiste = chaîne, titre = titre vidéo).
        val paire = NettoyageFichiers.nom(titre)
        // Each half falls back on its own. An empty cleaned title keeps the whole trimmed video
        // title, so the title is never empty past this point.
        val titreNettoye = paire?.second?.takeIf { it.isNotEmpty() } ?: titre
        // An artist read from the title wins over the channel name.
        val artiste = paire?.first?.takeIf { it.isNotEmpty() } ?: chaineArtiste(chaine)
        return artiste to titreNettoye
    }
}
