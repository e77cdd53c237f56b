package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Jeu de tags typé d'un morceau. Un champ `null` signifie **absent** (non renseigné).
 * [avec] normalise la valeur ([ValeursTags.normaliser]) avant de l'enregistrer.
 */
@Serializable
data class ChampsTags(
    val titre: String? = null,
    val artiste: String? = null,
    val artisteAlbum: String? = null,
    val album: String? = null,
    val annee: Int? = null,
    val piste: String? = null,
    val disque: String? = null,
    val genre: String? = null,
    val bpm: Int? = null,
    val licence: String? = null,
    val anneeAlbum: Int? = null,
) {
    /** Valeur du champ [c], ou `null` si absent. */
    operator fun get(c: ChampTag): Any? = when (c) {
        // Exhaustive `when` over the enum: a new ChampTag will not compile until it is also
        // handled here and in avec.
        ChampTag.TITRE -> titre
        ChampTag.ARTISTE -> artiste
        ChampTag.ARTISTE_ALBUM -> artisteAlbum
        ChampTag.ALBUM -> album
        ChampTag.ANNEE -> annee
        ChampTag.ANNEE_ALBUM -> anneeAlbum
        ChampTag.PISTE -> piste
        ChampTag.DISQUE -> disque
        ChampTag.GENRE -> genre
        ChampTag.BPM -> bpm
        ChampTag.LICENCE -> licence
    }

    /**
     * Copie avec le champ [c] remplacé par [brut], normalisé par [ValeursTags.normaliser] (peut lever
     * [ErreurTags]).
     */
    fun avec(c: ChampTag, brut: Any?): ChampsTags {
        // Normalising before the copy means a rejected value throws first, leaving this instance
        // unchanged.
        val v = ValeursTags.normaliser(c, brut)
        // Each cast assumes normaliser returns the field's own type; a mismatch raises
        // ClassCastException, which tolerant does not catch.
        return when (c) {
            ChampTag.TITRE -> copy(titre = v as String?)
            ChampTag.ARTISTE -> copy(artiste = v as String?)
            ChampTag.ARTISTE_ALBUM -> copy(artisteAlbum = v as String?)
            ChampTag.ALBUM -> copy(album = v as String?)
            ChampTag.ANNEE -> copy(annee = v as Int?)
            ChampTag.ANNEE_ALBUM -> copy(anneeAlbum = v as Int?)
            ChampTag.PISTE -> copy(piste = v as String?)
            ChampTag.DISQUE -> copy(disque = v as String?)
            ChampTag.GENRE -> copy(genre = v as String?)
            ChampTag.BPM -> copy(bpm = v as Int?)
            ChampTag.LICENCE -> copy(licence = v as String?)
        }
    }

    /** Sous-ensemble des champs renseignés. */
    fun renseignes(): Map<ChampTag, Any> =
        ChampTag.entries.mapNotNull { c -> get(c)?.let { c to it } }.toMap()

    companion object {
        /**
         * Construit un jeu de tags depuis une valeur brute **tolérante** : chaque champ dont la valeur est
         * refusée ([ErreurTags]) est écarté silencieusement (il reste `null`).
         */
        fun tolerant(brut: Map<ChampTag, Any?>): ChampsTags {
            // An empty map yields a set with every field null.
            var t = ChampsTags()
            for ((c, v) in brut) {
                // A rejected field keeps t as it was, so it stays null; only ErreurTags is
                // swallowed, other exceptions propagate.
                t = try { t.avec(c, v) } catch (e: ErreurTags) { t }
            }
            return t
        }
    }
}
