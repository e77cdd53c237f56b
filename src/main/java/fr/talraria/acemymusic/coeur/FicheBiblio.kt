package fr.talraria.acemymusic.coeur

import fr.talraria.acemymusic.coeur.duree.CasDuree

/**
 * Photographie immuable d'un morceau de la bibliothèque : les métadonnées de son étiquette, son
 * format, sa place dans la bibliothèque (dossier, disque) et, le cas échéant, sa durée réelle.
 */
data class FicheBiblio(
    val id: Long,
    val nom: String,
    val artiste: String,
    val titre: String,
    val album: String = "",
    val annee: Int? = null,
    val dureeMs: Long = 0,
    /** Taille du fichier, en octets ; 0 quand elle n'a pas été relevée. */
    val taille: Long = 0,
    /** Format du fichier ; vide quand inconnu. */
    val format: String = "",
    /** Débit nominal, en kb/s ; null quand le fichier ne le déclare pas. */
    val debitKbps: Int? = null,
    /** Le fichier embarque une image de pochette. */
    val pochette: Boolean = false,
    /** Date de modification du fichier (ms). */
    val modifie: Long = 0,
    /** Nombre de lectures du morceau. */
    val lectures: Int = 0,
    /** Tempo estimé, en battements par minute ; null tant que pas analysé. */
    val bpm: Double? = null,
    /** Durée réelle décodée, le cas échéant. */
    val duree: CasDuree? = null,
    val piste: String? = null,
    val disque: String? = null,
    val artisteAlbum: String? = null,
    /** Année de l'album ; null quand elle n'est pas connue. */
    val anneeAlbum: Int? = null,
    /** Dossier parent du fichier. */
    val dossier: String = "",
) {
    /** Clés de regroupement dérivées, calculées une fois. */
    val cles: ClesFiche by lazy(LazyThreadSafetyMode.PUBLICATION) { CacheBiblio.cles(this) }

    /** [Morceau] correspondant à la fiche. */
    fun morceau(): Morceau = Morceau(
        id = id,
        artiste = artiste,
        titre = titre,
        album = album,
        dureeMs = dureeMs,
        taille = taille,
        modifie = modifie,
        annee = annee,
        nom = nom,
    )

    /** Identité (artiste, titre) tirée des clés de la fiche. */
    val identite: Pair<String, String> get() = cles.identite
}
