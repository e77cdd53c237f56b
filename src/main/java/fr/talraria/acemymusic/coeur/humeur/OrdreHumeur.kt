package fr.talraria.acemymusic.coeur.humeur

import kotlinx.serialization.Serializable

/** Manière d'ordonner la sélection d'une humeur. */
@Serializable
enum class OrdreHumeur(val libelle: String) {
    /**
     * Serialized by constant name, so renaming a constant changes its stored form. libelle is
     * display text only.
     */
    ALEATOIRE_PONDERE("Au hasard"),
    DECOMPTE("Décompte"),
    RAMPE_TEMPO("Tempo qui monte"),
    ARC_ENERGIE("Montée et descente"),
    VOYAGE_DECENNIES("Voyage dans le temps"),
    CALAGE_HORAIRE("Jusqu'à une heure"),
    CHAINE_DJ("Enchaîné comme un DJ"),
    VOISINS("Un titre et ses voisins"),
    ;

    /** Vrai pour tout ordre autre que le hasard. */
    val calcule: Boolean get() = this != ALEATOIRE_PONDERE
}
