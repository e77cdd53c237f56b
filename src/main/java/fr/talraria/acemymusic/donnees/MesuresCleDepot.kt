package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.CacheTempo
import fr.talraria.acemymusic.coeur.duree.EntreeDuree

/**
 * Migration unique des mesures vers le magasin par clé, à partir de
 * [MigrationMesures]. La migration n'est marquée que lorsque le plan
 * est complet.
 */
class MesuresCleDepot(
    private val mesures: MesuresParCle,
    private val marque: () -> Boolean = { false },
    private val marquer: () -> Unit = {},
) {
    class Bilan(val deja: Boolean, val fichiers: Int, val migrees: Int)

    /** Ne fait rien si la migration est déjà marquée ; la marque quand le plan est complet. */
    fun migrer(
        fiches: Collection<FichierIndexe>,
        tempo: CacheTempo?,
        durees: Map<Long, EntreeDuree>,
    ): Bilan {
        if (marque()) return Bilan(deja = true, 0, 0)
        val plan = MigrationMesures.plan(fiches, tempo, durees)
        val noteesEffectivement = mesures.noterLot(plan.lot, remplacer = false)
        /**
         * An incomplete plan leaves the mark unset so it runs again. remplacer = false keeps that
         * rerun from overwriting stored values.
         */
        if (plan.complet) marquer()
        /**
         * migrees counts keys actually changed, not the plan size.
         */
        return Bilan(deja = false, fichiers = plan.fichiers, noteesEffectivement)
    }

    /** Complète les mesures absentes des fiches, sans cache tempo ni durées. */
    fun completer(fiches: Collection<FichierIndexe>): Int =
        mesures.noterLot(MigrationMesures.plan(fiches, null, emptyMap()).lot, remplacer = false)
}
