package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ComparaisonChromaprint
import fr.talraria.acemymusic.coeur.IdentiteFichiers
import fr.talraria.acemymusic.coeur.chromaprint.CompressionChromaprint

/**
 * Suivi des associations locales selon l'identité de fichiers ([IdentiteFichiers]).
 * Pur — aucune E/S ni état.
 */
object SuiviAssociations {

    /** Comparateur acoustique d'une paire de clés chromaprint compressées. */
    val similaire: (String, String) -> Boolean = { a, b ->
        runCatching {
            // A key that fails to decompress, or any thrown exception, counts as not similar.
            val ea = CompressionChromaprint.decompresser(a)?.second
            val eb = CompressionChromaprint.decompresser(b)?.second
            if (ea != null && eb != null) {
                ComparaisonChromaprint.comparer(ea, eb)?.memeEnregistrement == true
            } else false
        }.getOrDefault(false)
    }

    fun ref(f: FichierIndexe): IdentiteFichiers.Ref = IdentiteFichiers.Ref(
        cle = f.cleAudio,
        chemin = f.uri,
        // Une durée nulle ou négative est inconnue, pas «0 ms».
        dureeMs = f.dureeMs.takeIf { it > 0 },
        mbid = f.recordingMbid,
        chromaprint = f.chromaprint,
    )

    /** Une passe de suivi : associations mises à jour, résolutions non présentes par clé,
     *  et les chiffres du bilan. */
    data class Passe(
        val maj: List<AssociationLocale>,
        val etats: Map<String, IdentiteFichiers.Resolution>,
        val migrees: Int,
        val aRetrouver: Int,
    )

    /**
     * Fait suivre les associations aux fichiers qui ont bougé :
     * 1. **Migration** — une association sans clé audio est migrée d'après la fiche à son chemin,
     *    ou marquée à retrouver.
     * 2. **Re-lien** — par clé audio, puis par chemin, sinon par la résolution complète de
     *    [IdentiteFichiers] (quasi-doublon acoustique inclus).
     * 3. **État** — présente : chemin mis à jour et marquage à retrouver effacé ; sinon la
     *    résolution est consignée par clé d'association.
     */
    fun passe(
        associations: List<AssociationLocale>,
        fiches: Collection<FichierIndexe>,
    ): Passe {
        val refs = fiches.map { ref(it) }
        // Index des fiches présentes, par clé audio et par chemin.
        val parCle = HashMap<String, MutableList<String>>()
        val parChemin = HashMap<String, IdentiteFichiers.Ref>(refs.size * 2)
        for (r in refs) {
            r.chemin?.let { parChemin[it] = r }
            // Several files may share one audio key; all their paths are kept, in order.
            r.cle?.let { parCle.getOrPut(it) { mutableListOf() } += r.chemin!! }
        }
        // Full resolution compares against every present file, not only unmatched ones.
        val voisins = refs

        val maj = ArrayList<AssociationLocale>()
        val etats = HashMap<String, IdentiteFichiers.Resolution>()
        // Counters reflect the migration step only; a later re-link that clears aRetrouver does
        // not decrement aRetrouver.
        var migrees = 0
        var aRetrouver = 0
        for (brut in associations) {
            // With neither path nor audio key there is nothing to match, so the association is
            // absent from both maj and etats.
            if (brut.uri.isEmpty() && brut.cleAudio == null) continue
            var a = brut
            // 1. Migration — une fois : la clé audio renseignée ensuite fait sauter cette étape.
            if (a.cleAudio == null) {
                // Migration sees at most one candidate, the file at the association's own path.
                val rrFils = listOfNotNull(parChemin[a.uri])
                val m = IdentiteFichiers.migrer(a.ref(), rrFils)
                when (m.statut) {
                    IdentiteFichiers.StatutMigration.MIGRE -> {
                        // Une association migrée n'est plus « à retrouver ».
                        a = a.copy(
                            cleAudio = m.ref.cle, dureeMs = m.ref.dureeMs, mbid = m.ref.mbid,
                            chromaprint = m.ref.chromaprint, aRetrouver = false,
                        ); migrees++
                    }
                    IdentiteFichiers.StatutMigration.A_RETROUVER -> {
                        a = a.copy(aRetrouver = true); aRetrouver++
                    }
                    else -> Unit
                }
            }
            // 2. Re-lien.
            val cle = a.cleAudio
            val cheminsCle = cle?.let { parCle[it] }
            // A match by audio key wins over a match by path.
            val res: IdentiteFichiers.Resolution = if (cle != null && cheminsCle != null) {
                // Clé portée par une fiche présente : garde le chemin s'il en fait partie,
                // sinon le premier chemin portant la clé.
                IdentiteFichiers.Resolution(
                    IdentiteFichiers.Statut.PRESENT,
                    if (a.uri in cheminsCle) a.uri else cheminsCle.first(),
                    "cle",
                )
            } else if (a.uri.isNotEmpty()) {
                parChemin[a.uri]?.let { fichier ->
                    // Présence par chemin seulement si l'un des deux côtés n'a pas de clé ;
                    // sinon la résolution complète tranche.
                    if (a.cleAudio == null || fichier.cle == null)
                        IdentiteFichiers.Resolution(IdentiteFichiers.Statut.PRESENT, a.uri, "chemin")
                    else IdentiteFichiers.resoudre(a.ref(), voisins, similaire)
                } ?: IdentiteFichiers.resoudre(a.ref(), voisins, similaire)
            } else IdentiteFichiers.resoudre(a.ref(), voisins, similaire)
            // Example: the key is found only under b.mp3 while uri is a.mp3, so uri becomes b.mp3.
            if (res.statut == IdentiteFichiers.Statut.PRESENT && res.chemin != null &&
                res.chemin != a.uri
            ) {
                a = a.copy(uri = res.chemin!!, aRetrouver = false)
            } else if (res.statut != IdentiteFichiers.Statut.PRESENT) {
                // Keyed by the association's key, not its audio key; present associations never
                // appear here.
                etats[a.cle] = res
            }
            // 3. Présente avec une clé audio : le marquage à retrouver ne vaut plus.
            if (a.cleAudio != null && res.statut == IdentiteFichiers.Statut.PRESENT && a.aRetrouver) {
                a = a.copy(aRetrouver = false)
            }
            // Data class equality: only associations that actually changed are returned.
            if (a != brut) maj += a
        }
        return Passe(maj, etats, migrees, aRetrouver)
    }
}
