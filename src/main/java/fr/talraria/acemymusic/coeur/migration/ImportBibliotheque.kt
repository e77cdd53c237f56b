package fr.talraria.acemymusic.coeur.migration

import fr.talraria.contrat.mymusic1.Manifeste
import fr.talraria.contrat.mymusic1.NatureRessource
import fr.talraria.contrat.mymusic1.RessourceExportee
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * L'import est incrémental et reprenable : on tire exactement ce qui manque.
 *
 * Le journal indique quelles ressources sont déjà copiées et vérifiées ; seules les autres sont
 * copiées. Chaque copie est contrôlée par sa taille et par son SHA-256 recalculé.
 */
class ImportBibliotheque(
    private val source: SourceExport,
    private val destination: File,
    private val journal: JournalImport,
) {
    /**
     * @param appliquer appelé une fois les ressources copiées, avant la confirmation à la source.
     */
    fun importer(appliquer: (ImportBibliotheque) -> Unit = {}): Boolean {
        val manifeste = source.manifeste()
        manifeste.verifier()

        // Un autre manifeste : les marques du journal précédent ne valent plus.
        val empreinte = empreinte(manifeste)
        // A different fingerprint resets the journal, so every resource is copied again.
        if (journal.manifeste() != empreinte) journal.repartirDe(empreinte)

        // Resources already marked valid are skipped, so an interrupted import resumes here.
        manifeste.ressources.filterNot { journal.valide(cle(it)) }.forEach(::copier)

        // Une étape déjà aboutie n'est pas rejouée.
        if (!journal.applique()) {
            // The mark is written only after appliquer returns. If it throws, it runs again on the
            // next import.
            appliquer(this)
            journal.noterApplique()
        }

        if (!journal.confirme()) {
            // A failure between confirmer and the mark replays confirmer on the next run.
            source.confirmer(empreinte)
            journal.noterConfirme()
        }
        return true
    }

    private fun copier(r: RessourceExportee) {
        val cible = fichier(r)
        // Copie dans un .part, renommé seulement une fois vérifié.
        val tampon = File("${cible.path}.part")
        cible.parentFile.mkdirs()
        val condensat = MessageDigest.getInstance("SHA-256")
        var octets = 0L

        source.ouvrir(r).use { entree ->
            tampon.outputStream().use { sortie ->
                val bloc = ByteArray(TAMPON)
                while (true) {
                    val lu = entree.read(bloc)
                    if (lu < 0) break
                    sortie.write(bloc, 0, lu)
                    condensat.update(bloc, 0, lu)
                    octets += lu
                }
            }
        }

        // Size is checked first. On any mismatch the .part file is removed and nothing is marked.
        if (octets != r.taille || condensat.digest().hex() != r.sha256) {
            tampon.delete()
            throw ImportCorrompu("${r.nature.name.lowercase()}/${r.nom} : taille ou SHA-256 différents du manifeste")
        }

        // renameTo may refuse to replace an existing file.
        if (cible.exists()) cible.delete()
        if (!tampon.renameTo(cible)) throw IOException("renommage impossible : ${cible.name}")
        // Marked only after the rename, so a crash before this point recopies the resource.
        journal.noterValide(cle(r))
    }

    fun fichier(r: RessourceExportee): File {
        val dossier = File(destination, if (r.nature == NatureRessource.TABLE) "tables" else "fichiers")
        val cible = File(dossier, r.nom)
        val base = dossier.canonicalFile.toPath()
        val chemin = cible.canonicalFile.toPath()
        // Rejects names that resolve outside the folder or to the folder itself, such as "../x" or
        // ".".
        if (chemin == base || !chemin.startsWith(base)) {
            throw IOException("nom de ressource hors du dossier de destination : ${r.nom}")
        }
        return cible
    }

    private fun cle(r: RessourceExportee) = "${r.nature.name.lowercase()}/${r.nom}"

    companion object {
        private const val TAMPON = 64 * 1024

        /** Empreinte SHA-256 du manifeste sérialisé en JSON. */
        fun empreinte(m: Manifeste): String {
            // Any change in versJson output changes the fingerprint and restarts the journal.
            val canonique = m.versJson()
            val condensat = MessageDigest.getInstance("SHA-256")
            return condensat.digest(canonique.toByteArray()).hex()
        }

        /**
         * Lowercase, two digits per byte: -1 gives "ff". It must match the case of r.sha256.
         */
        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    }
}
