package fr.talraria.acemymusic.donnees

/**
 * Remplit les mesures de l'index local ([FichierIndexe]) :
 * - si la clé audio a déjà des mesures suffisantes dans [mesures], elles
 *   sont copiées ;
 * - sinon le fichier est mesuré par [mesurer] et, si la mesure vient d'un
 *   décodage et que la clé est connue, elle est notée dans [mesures].
 *
 * [arret] est vérifié avant chaque fichier.
 */
class PassageMesuresCle(
    private val mesures: MesuresParCle,
    private val majIndex: (FichierIndexe, MesureFichier) -> Unit,
    private val mesurer: (FichierIndexe) -> MesureFichier?,
) {
    data class Bilan(
        /** Fiches remplies à la copie (clé et mesures déjà connues). */
        val copiees: Int = 0,
        /** Fichiers mesurés par [mesurer]. */
        val mesurees: Int = 0,
        /** Fichiers mesurés mais sans clé audio. */
        val sansCle: Int = 0,
        /** Mesures abandonnées ([mesurer] n'a rien rendu). */
        val abandonnees: Int = 0,
    )

    fun passer(fichiers: List<FichierIndexe>, arret: () -> Boolean = { false }): Bilan {
        var copiees = 0
        var mesurees = 0
        var sansCle = 0
        var abandonnees = 0
        for (f in fichiers) {
            if (arret()) break
            val cle = f.cleAudio
            val ligne = mesures.ligne(cle)
            // Voie copie : la clé a déjà de quoi remplir l'index.
            if (cle != null && MesuresCle.suffitPourIndex(ligne)) {
                // The !! assume that suffitPourIndex only accepts lines holding both loudness and
                // tempo.
                val sonie = MesuresCle.sonie(ligne)!!
                val tempo = MesuresCle.tempo(ligne)!!
                // The second value is -18.0 minus the loudness. For example, a loudness of -12.5
                // gives -5.5.
                majIndex(f, MesureFichier(
                    sonie, -18.0 - sonie, MesuresCle.crete(ligne),
                    tempo.bpm, tempo.confiance, f.sha256,
                ))
                copiees++
                continue
            }
            // Voie mesure locale.
            val mesure = mesurer(f) ?: run { abandonnees++; continue }
            majIndex(f, mesure)
            // A measure that was not decoded still updates the index but is never recorded under
            // the key. A keyless file counts in both sansCle and mesurees.
            when {
                cle == null -> sansCle++
                // Seule une mesure issue d'un décodage est notée sous la clé.
                mesure.decode -> mesures.noter(cle, MesuresCle.Mesures(
                    mesure.lufs, mesure.crete, tempoMesure = true, bpm = mesure.bpm, confiance = mesure.confiance))
            }
            mesurees++
        }
        return Bilan(copiees, mesurees, sansCle, abandonnees)
    }
}
