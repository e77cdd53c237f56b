package fr.talraria.acemymusic.coeur

/**
 * Noyau pur des vues "Artistes" et "Albums" de la bibliothèque.
 *
 * Ces deux écrans listent des entrées regroupées par artiste ou par album.
 * Toute la logique est ici, testable en JVM : regrouper, choisir ce qui
 * représente un groupe, borner une mosaïque, et départager les images d'un
 * dossier.
 */
object MurBibliotheque {

    /** Extensions reconnues d'un fichier image rangé à côté des morceaux. */
    private val EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".webp")

    /** Rang d'un nom de fichier image, ou null si ce n'en est pas une. Plus le
     *  rang est haut, plus on le préfère : les noms les plus conventionnels
     *  (`cover`, `folder`…) d'abord, un préfixe générique ensuite. */
    fun rangImageDossier(nom: String): Int? {
        // Matching runs on the lowercased name, so "Cover.JPG" and "cover.jpg" rank alike.
        val bas = nom.lowercase()
        // A name that is only an extension, such as ".jpg", leaves an empty base and ends up null.
        val ext = EXTENSIONS.firstOrNull { bas.endsWith(it) } ?: return null
        val base = bas.removeSuffix(ext)
        return when {
            base == "cover" -> 6
            base == "folder" -> 5
            base == "front" -> 4
            base == "albumart" -> 3
            // Exact names are tested first, so prefixes only catch variants: "cover2.png" ranks 2
            // and "front_hq.jpg" ranks 1.
            base.startsWith("cover") || base.startsWith("folder") -> 2
            base.startsWith("albumart") || base.startsWith("front") -> 1
            else -> null
        }
    }

    /** Le nom du meilleur fichier image parmi des candidats, ou null. À égalité
     *  de rang, on prend le nom le plus court. */
    fun imageDossier(noms: Collection<String>): String? =
        noms.mapNotNull { nom -> rangImageDossier(nom)?.let { it to nom } }
            .maxWithOrNull(compareBy({ it.first }, { -it.second.length }))
            ?.second

    /** Case de repli colorée d'un groupe. */
    fun couleurRepli(artiste: String, titre: String): Int =
        CaseTypographique.couleurCase(cleCouleur(artiste), titre)

    /** Clé de couleur d'un groupe : un même artiste garde la même teinte
     *  partout, quel que soit l'album. */
    fun cleCouleur(artiste: String): String = Recherche.normaliser(artiste)

    /** Initiales de la case de repli. */
    fun initiales(artiste: String, titre: String): String =
        CaseTypographique.initiales(artiste, titre)

    /** Nombre de cases d'une mosaïque d'artiste (deux lignes de deux). */
    const val MOSAIQUE = 4

    /** Côté du bitmap de la mosaïque en cache. */
    const val COTE_VIGNETTE = 256

    /** Largeur d'une case des vignettes d'accueil, en dp. */
    const val LARGEUR_CASE_DP = 96

    /**
     * Fichier "représentant" d'un groupe : la première pochette d'abord
     * (l'image la plus représentative qu'on ait), sinon le premier fichier
     * du groupe. L'ordre des fichiers en borne l'arbitraire sans le nier.
     */
    fun <T> representant(fichiers: List<T>, aPochette: (T) -> Boolean): T? =
        fichiers.firstOrNull(aPochette) ?: fichiers.firstOrNull()

    /**
     * Les [MOSAIQUE] fichiers qui composent la mosaïque d'un artiste : un
     * représentant par album, albums à pochette d'abord, puis — si l'artiste
     * a moins de [MOSAIQUE] albums — des morceaux en complément.
     */
    fun <T> mosaique(
        fichiers: List<T>, album: (T) -> String, aPochette: (T) -> Boolean,
    ): List<T> {
        // Album keys are trimmed and lowercased, so "Abbey Road " and "abbey road" share one
        // group. An empty album tag forms a group of its own.
        val parAlbum = fichiers.groupBy { album(it).trim().lowercase() }
        // Sorting on a Boolean puts true, meaning has a cover, first. The sort is stable, so album
        // order holds within each half.
        val reps = parAlbum.values.mapNotNull { representant(it, aPochette) }
            .sortedByDescending(aPochette)
            .take(MOSAIQUE)
            .toMutableList<T>()
        // With two albums, two representatives are taken and then up to two tracks fill the rest.
        // Tracks with covers come first, and `!in` keeps a representative from appearing twice.
        if (reps.size < MOSAIQUE) {
            for (fichier in fichiers.sortedByDescending(aPochette)) {
                if (reps.size >= MOSAIQUE) break
                if (fichier !in reps) reps.add(fichier)
            }
        }
        // The list is shorter than MOSAIQUE only when there are too few distinct files. Empty
        // input gives an empty list.
        return reps
    }

    /** "12 titres" / "1 titre". */
    fun nombreTitres(n: Int): String = "$n titre${if (n > 1) "s" else ""}"
}
