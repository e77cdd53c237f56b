package fr.talraria.acemymusic.coeur

object ExportListe {
    /** Pistes de la liste, tirées de la fiche de bibliothèque quand elle existe. */
    fun pistes(
        l: ListePerso,
        fiches: List<FicheBiblio>,
    ): List<PisteExport> {
        val index = ListesPerso.indexer(fiches)
        // Tracks keep the list's order; a title with no matching library entry falls back to the
        // list entry itself.
        return l.titres.map { t -> index[t.cle]?.let { PisteExport.de(it) } ?: PisteExport.de(t) }
    }

    const val MIME_M3U = "audio/x-mpegurl"
    const val MIME_XSPF = "application/xspf+xml"

    /** M3U étendu, UTF-8 ; ne contient que les pistes avec chemin. */
    fun m3u(
        nom: String,
        pistes: List<PisteExport>,
    ): String {
        // Chaque élément sur une seule ligne.
        val sb =
            StringBuilder()
                .append("#EXTM3U\n")
                .append("#PLAYLIST:")
                .append(ligne(nom))
                .append('\n')
        for (p in pistes) {
            // Tracks without a path are skipped, since an M3U entry needs a location line.
            val chemin = p.chemin ?: continue
            // EXTINF : durée inconnue -> -1.
            val sec = if (p.dureeMs > 0) Math.round(p.dureeMs / 1000.0) else -1L
            val libelle = if (p.artiste.isBlank()) p.titre else p.artiste + " - " + p.titre
            // Each entry is two lines, EXTINF then the path, both flattened to a single line.
            sb.append("#EXTINF:").append(sec).append(',').append(ligne(libelle)).append('\n').append(ligne(chemin)).append('\n')
        }
        return sb.toString()
    }

    /** XSPF (playlist XML), UTF-8, avec toutes les pistes. */
    fun xspf(
        nom: String,
        pistes: List<PisteExport>,
    ): String {
        val sb =
            StringBuilder()
                .append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
                .append("""<playlist version="1" xmlns="$ESPACE_XSPF">""").append('\n')
                .append("""  <title>""").append(echapper(nom)).append("</title>\n")
                .append("  <trackList>\n")
        for (p in pistes) {
            sb.append("    <track>\n")
            // Optional elements are omitted when blank rather than written empty.
            if (p.artiste.isNotBlank()) sb.append("      <creator>").append(echapper(p.artiste)).append("</creator>\n")
            sb.append("      <title>").append(echapper(p.titre)).append("</title>\n")
            if (p.album.isNotBlank()) sb.append("      <album>").append(echapper(p.album)).append("</album>\n")
            // XSPF durations are in milliseconds, so dureeMs is written unconverted.
            if (p.dureeMs > 0) sb.append("      <duration>").append(p.dureeMs).append("</duration>\n")
            sb.append("    </track>\n")
        }
        sb.append("  </trackList>\n</playlist>\n")
        return sb.toString()
    }

    private const val ESPACE_XSPF = "http://xspf.org/ns/0/"

    /** Nom sûr pour un fichier : les caractères interdits d'un nom de fichier et les caractères
     *  de contrôle remplacés par `_`, points de bord retirés, 60 caractères au plus. */
    fun nomFichier(nom: String): String {
        // Whitespace is trimmed before dots, so " .x. " gives "x". A name of only dots, spaces or
        // nothing falls back to "liste".
        val assaini: String =
            nom
                .map { c -> if (c in "\\/:*?\"<>|" || c.isISOControl()) '_' else c }
                .joinToString("")
                .trim()
                .trim('.')
                .take(60)
        return assaini.ifEmpty { "liste" }
    }

    /** CR/LF remplacés par des espaces : une ligne EXTINF ne vaut que pour sa ligne, et un saut
     *  dans `#PLAYLIST` casserait toute la playlist. */
    private fun ligne(t: String): String = t.replace('\r', ' ').replace('\n', ' ')

    /** Échappement XML strict : entités d'abord (`&` avant les autres), puis les caractères de
     *  contrôle interdits en XML 1.0 retirés. Tab et saut de ligne conservés. */
    private fun echapper(t: String): String =
        t
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .filter { c -> c == '\n' || c == '\t' || c.code >= 0x20 }
}
