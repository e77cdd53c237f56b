package fr.talraria.acemymusic.coeur

/** État d'une piste du pool, avec son code et son libellé. */
enum class EtatPiste(val code: String, val libelle: String) {
    /**
     * code is the lookup key. libelle is display text with accents.
     */
    PRESENTE("presente", "présente"),
    PEUT_ETRE("peut_etre", "peut-être"),
    ABSENTE("absente", "absente"),
}
