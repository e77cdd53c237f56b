/*
 * Compares known tags against a track's current values and names each field where a usable known
 * value differs, then turns those names into a one-line summary. Text is compared after whitespace
 * cleanup, track and disc numbers ignore leading zeros, years are compared directly, and cover art
 * only by presence.
 */
package fr.talraria.acemymusic.coeur

/**
 * Liste les tags connus qui diffèrent des valeurs actuelles d'un morceau,
 * et en fait un résumé lisible.
 */

internal object ChangementsTrouves {
    data class Actuels(
        val titre: String? = null,
        val artiste: String? = null,
        val album: String? = null,
        val artisteAlbum: String? = null,
        val annee: Int? = null,
        val anneeAlbum: Int? = null,
        val piste: String? = null,
        val disque: String? = null,
        val pochette: Boolean = false,
    )

    /**
     * Trims, collapses whitespace runs to one space and turns an empty result into null, so "  A
     * B " matches "A B".
     */
    private fun String?.texte(): String? = this
        ?.trim()
        ?.replace(Regex("\\s+"), " ")
        ?.takeIf { it.isNotEmpty() }

    /** Numéro de piste ou de disque sans zéros de tête, ex. "03/12" devient "3/12". */
    private fun String?.numero(): String? =
        this
            ?.split('/')
            ?.joinToString("/") { it.trim().trimStart('0') }
            ?.takeIf { it.isNotEmpty() }

    fun de(a: Actuels, t: TagsConnus): List<String> = buildList {
        fun change(nom: String, nouvelle: String?, ancienne: String?) {
            val neuve = nouvelle.texte()
            // A known value that cleans up to null never counts, so blank tags report nothing.
            if (neuve != null && neuve != ancienne.texte()) {
                add(nom)
            }
        }

        change("titre", t.titre, a.titre)
        change("artiste", t.artiste, a.artiste)
        change("album", t.album, a.album)
        change("artiste de l'album", t.artisteAlbum, a.artisteAlbum)
        if (t.annee != null && t.annee != a.annee) add("année")
        if (t.anneeAlbum != null && t.anneeAlbum != a.anneeAlbum) {
            add("année de l'album")
        }
        // "03/12" and "3/12" compare equal; a lone "0" becomes null.
        if (t.piste != null && t.piste.numero() != a.piste.numero()) {
            add("piste")
        }
        if (t.disque != null && t.disque.numero() != a.disque.numero()) {
            add("disque")
        }
        // Covers are reported only when the track has none.
        if (t.pochettes.isNotEmpty() && !a.pochette) add("pochette")
    }

    fun resume(changements: List<String>, t: TagsConnus): String {
        val corrections = changements.joinToString(", ")
        // The label is added in parentheses only when not blank, giving for example "Trouvé :
        // titre, piste (X)".
        val libelle = t.libelle.takeIf { !it.isBlank() }?.let { " ($it)" }.orEmpty()
        return "Trouvé : $corrections$libelle"
    }
}
