package fr.talraria.acemymusic.coeur

/**
 * L'état de complétude d'un album : ce qu'il contient déjà et ce qui
 * manque, calculé à partir de sa liste de pistes officielle (MusicBrainz).
 */
data class Completude(
    val album: AlbumMusicBrainz,
    val pistes: List<PisteRapprochee>,
) {
    /** Nombre de pistes présentes. */
    val presentes: Int get() = pistes.count { it.etat == EtatPiste.PRESENTE }

    /** Nombre total de pistes officielles. */
    val total: Int get() = pistes.size

    /** Vrai si toutes les pistes officielles sont présentes. */
    val complet: Boolean get() = total > 0 && presentes == total

    /** Libellé « k sur n ». */
    val libelle: String get() = "$presentes sur $total"

    /** Proportion de pistes présentes (0 à 1). */
    val taux: Double get() = if (total == 0) 0.0 else presentes.toDouble() / total

    /** Pistes qui ne sont pas présentes. */
    val manquantes: List<PisteAlbum>
        get() = pistes.filter {
            // Every state other than PRESENTE counts as missing, so the missing list and the
            // present count always add up to total.
            it.etat != EtatPiste.PRESENTE
        }.map { it.piste }
}
