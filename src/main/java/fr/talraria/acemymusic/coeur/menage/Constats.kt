package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag

/** Album du tag, ou vide s'il est blanc ou ne fait que répéter le nom du dossier. */
fun albumReel(album: String, dossier: String): String =
    if (album.isBlank() || album.trim().equals(
            dossier.trimEnd('/').substringAfterLast('/').trim(), ignoreCase = true)
    ) "" else album

/** Valeur courante d'un champ dans une fiche de ménage. */
fun valeur(f: FicheMenage, c: ChampTag): Any? = when (c) {
    ChampTag.ARTISTE -> f.fiche.artiste
    ChampTag.TITRE -> f.fiche.titre
    ChampTag.ALBUM -> f.fiche.album
    ChampTag.ANNEE -> f.fiche.annee
    ChampTag.ARTISTE_ALBUM -> f.artisteAlbum
    ChampTag.GENRE -> f.genre
    else -> null
}

/** Construit la correction de tags n'écrivant que les champs qui changent. */
fun tags(f: FicheMenage, apres: Map<ChampTag, Any?>): Correction.Tags? {
    // Fields that valeur does not read compare as null, so a null proposed value for such a field
    // is dropped as unchanged.
    val nouveau = apres.filter { valeur(f, it.key) != it.value }
    return if (nouveau.isEmpty()) null else {
        // avant holds the current values for exactly the keys that change.
        Correction.Tags(f.id, nouveau.keys.associateWith { valeur(f, it) }, nouveau)
    }
}
