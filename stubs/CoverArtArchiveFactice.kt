// Stand-in, not the app's code: the Cover Art Archive (https://coverartarchive.org), serving the front cover of a
// release or release group of the catalogue of stubs/ as a JPEG made at run time (HEAD too, through the server).
package stubs

object CoverArtArchiveFactice : ServiceFactice {
    override val hotes = setOf("coverartarchive.org")

    private val CHEMIN = Regex("""^/(release|release-group)/([0-9a-f-]{36})/front(?:-(250|500|1200))?(?:\.jpg)?$""")

    override fun repondre(r: Requete): Reponse? {
        val (genre, id, taille) = CHEMIN.matchEntire(r.chemin)?.destructured ?: return null
        // a release group shows the front of its first release, as the archive does
        val parution = if (genre == "release") Catalogue.parution(id)
            else Catalogue.groupe(id)?.let { Catalogue.parutionsDu(it).firstOrNull() }
        return parution?.let { ImagesFactices.reponse(it.id, taille.toIntOrNull() ?: 1200) }
    }
}
