package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.PochetteHd
import java.io.File

/** Écrit l'image HD de [f] dans son fichier (tmp + rename). `false` si le rename échoue. */
internal fun ecrireImage(hd: PochettesHd, f: FichierIndexe, image: Pair<ByteArray, PochetteHd.Empreinte>): Boolean {
    val tmp = File(hd.dossier, "${hd.nom(f.id)}.tmp")
    tmp.writeBytes(image.first)
    // The HD file only appears fully written; renameTo returns false instead of throwing.
    return tmp.renameTo(hd.fichierHd(f.id))
}
