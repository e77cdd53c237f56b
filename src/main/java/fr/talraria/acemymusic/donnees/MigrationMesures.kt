package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.AnalyseTempo
import fr.talraria.acemymusic.coeur.CacheTempo
import fr.talraria.acemymusic.coeur.duree.EntreeDuree
import fr.talraria.acemymusic.coeur.duree.MesureDuree

/**
 * Bascule des mesures des fichiers indexés vers les clés audio.
 *
 * Les sources :
 *  - les mesures déjà portées par les fichiers indexés (volume, crête, BPM) ;
 *  - le cache du détecteur de rythme, retrouvé par l'empreinte du fichier ;
 *  - l'historique de durées, mais CONFIRMÉ seulement (taille + date + durée annoncée
 *    inchangées).
 */
object MigrationMesures {

    /**
     * @param lot les mesures à reporter, agrégées par clé
     * @param fichiers le nombre de fichiers examinés
     * @param complet vrai si TOUS les fichiers portaient une clé
     */
    class Plan(
        val lot: Map<String, MesuresCle.Mesures>,
        val fichiers: Int,
        val complet: Boolean,
    )

    /**
     * @param fiches les fichiers indexés ; ceux sans clé audio sont ignorés
     * @param tempo le cache du détecteur, consulté par l'empreinte du fichier
     * @param durees l'historique de durées, par identifiant de fichier
     */
    fun plan(
        fiches: Collection<FichierIndexe>,
        tempo: CacheTempo?,
        durees: Map<Long, EntreeDuree>,
    ): Plan {
        val lot = LinkedHashMap<String, MesuresCle.Mesures>()
        for (f in fiches) {
            // Files without a key add nothing to the lot but still count in fichiers and make
            // complet false.
            val cle = f.cleAudio ?: continue
            var m = MesuresCle.Mesures()

            // Le volume, quand l'indexeur l'a déjà mesuré.
            f.volumeLufs?.takeIf { !it.isNaN() }?.let {
                // Peak is carried only with a valid LUFS; NaN counts as absent for both.
                m = m.copy(lufs = it, crete = f.crete?.takeIf { c -> !c.isNaN() })
            }

            // Le BPM : ceux déjà portés par les fichiers gagnent, le cache complète.
            val analyse: AnalyseTempo? = tempo?.let { c ->
                c.shaDe(f.uri, f.taille, f.modifie)?.let { c.parSha(it) }
            }
            when {
                // A BPM stored on the file wins over the cache, and confidence always comes from
                // the same source as the BPM.
                f.bpm != null -> m = m.copy(tempoMesure = true, bpm = f.bpm, confiance = f.bpmConfiance)
                analyse != null -> m = m.copy(tempoMesure = true, bpm = analyse.bpm, confiance = analyse.confiance)
            }

            // La durée : l'historique ne fait foi que confirmé par le fichier. Sans
            // mesure, la durée annoncée se reporte RAS.
            val duree = durees[f.id]?.takeIf {
                // All four must hold, so an announced duration of zero or less discards the
                // history entry.
                it.taille == f.taille &&
                    it.modifie == f.modifie &&
                    it.annonceMs == f.dureeMs &&
                    f.dureeMs > 0
            }
            when (val mesure: MesureDuree? = duree?.mesure) {
                // A confirmed entry without a measurement reports the announced duration flagged
                // RAS; a measured real duration of zero or less adds nothing.
                null -> if (duree != null) m = m.copy(dureeReelleMs = duree.annonceMs, dureeRas = true)
                else -> if (mesure.reelleMs != null && mesure.reelleMs!! > 0) {
                    m = m.copy(dureeReelleMs = mesure.reelleMs, dureeRas = false)
                }
            }

            // A key enters the lot only if at least one of its files gave a value.
            if (!m.vide) {
                val precedent = lot[cle]
                lot[cle] = merge(precedent, m)
            }
        }
        return Plan(lot, fiches.size, complet = fiches.all { it.cleAudio != null })
    }

    /** Deux mesures d'une même clé : la première garde ses valeurs connues, la seconde
     *  complète ce qui manque. */
    private fun merge(a: MesuresCle.Mesures?, b: MesuresCle.Mesures): MesuresCle.Mesures {
        // Example: a has LUFS -14 and no duration, b has 180000 ms not RAS; the result keeps -14
        // and takes 180000 with b's RAS flag.
        if (a == null) return b
        // Le RAS de la durée suit la durée réelle qu'il accompagne, et le BPM sa confiance.
        return MesuresCle.Mesures(
            lufs = a.lufs ?: b.lufs,
            crete = a.crete ?: b.crete,
            dureeReelleMs = a.dureeReelleMs ?: b.dureeReelleMs,
            dureeRas = if (a.dureeReelleMs != null) a.dureeRas else b.dureeRas,
            tempoMesure = a.tempoMesure || b.tempoMesure,
            bpm = if (a.tempoMesure) a.bpm else b.bpm,
            confiance = if (a.tempoMesure) a.confiance else b.confiance,
        )
    }
}
