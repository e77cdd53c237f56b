package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.AnalyseSon
import fr.talraria.acemymusic.coeur.FinPrudente
import fr.talraria.acemymusic.coeur.PartageAnalyses

/**
 * Décide quelles analyses de son décoder sur l'appareil, demander au site ou partager.
 *
 * Un échec reçoit un délai d'attente au lieu d'être retenté à chaque fois.
 */
object PlanAnalysesSon {

    /** Délai entre deux essais après un échec. */
    const val REESSAI_S = 24L * 3600

    /** Échecs tolérés avant d'abandonner un morceau pour de bon. */
    const val ECHECS_MAX = 2

    /** Délai avant de redemander une fiche au site. */
    const val REDEMANDE_S = 30L * 24 * 3600

    /** Fiche avec un code valide, à ne pas refaire. */
    fun faite(l: AnalyseSonLocale?): Boolean =
        l?.code != null && !AnalyseSon.aRefaire(l.code) && !finSuspecte(l)

    /** Fin mesurée sur l'appareil que FinPrudente juge suspecte : on remesure. */
    private fun finSuspecte(l: AnalyseSonLocale): Boolean =
        l.origine == "appareil" &&
            FinPrudente.suspecte(l.dureeMs?.let { it / 1000.0 }, l.resultat?.fin, l.le)

    /** Clés à décoder : pas encore faites, et permises après leurs échecs. */
    fun aDecoder(
        cles: Collection<String>,
        connues: Map<String, AnalyseSonLocale>,
        maintenantS: Long = System.currentTimeMillis() / 1000,
    ): List<String> = cles.distinct().filter { cle ->
        val l = connues[cle]
        // A fiche already faite is never decoded again, whatever its failure count.
        !faite(l) && permisApresEchec(l, maintenantS)
    }

    /** Sans échec : permis ; sinon seulement sous [ECHECS_MAX] et après [REESSAI_S]. */
    private fun permisApresEchec(l: AnalyseSonLocale?, maintenantS: Long): Boolean {
        val echecs = l?.echecs ?: 0
        // echecs is above 0 only when l is non-null, so l!! holds here. With ECHECS_MAX at 2, one
        // failure dated 1000 is retried from 87400, and a second failure stops the key for good.
        return echecs == 0 || (echecs < ECHECS_MAX && maintenantS - l!!.le >= REESSAI_S)
    }

    /** Clés à demander au site : à décoder, partageables, et pas demandées depuis [REDEMANDE_S]. */
    fun aDemander(cles: Collection<String>, connues: Map<String, AnalyseSonLocale>, maintenantS: Long): List<String> =
        aDecoder(cles, connues, maintenantS).filter { cle ->
            PartageAnalyses.estCle(cle) &&
                connues[cle].let { it == null || maintenantS - it.siteDemandeLe >= REDEMANDE_S }
        }

    /** Fiches faites et partageables que le site ne connaît pas encore. */
    fun aEnvoyer(connues: Collection<AnalyseSonLocale>): List<AnalyseSonLocale> =
        connues.filter { faite(it) && !it.siteConnu && PartageAnalyses.estCle(it.cle) }
    /** Fiches faites et partageables pas encore remontées au PC. */
    fun aDonnerAuPc(connues: Collection<AnalyseSonLocale>): List<AnalyseSonLocale> =
        connues.filter { faite(it) && !it.pcConnu && PartageAnalyses.estCle(it.cle) }

    /** La nouvelle fiche à ranger après une analyse sur l'appareil : ni le site ni le PC ne la connaissent encore. */
    fun analysee(
        cle: String,
        r: AnalyseSon.Resultat,
        dureeMs: Long?,
        lufs: Double?,
        crete: Double?,
        avant: AnalyseSonLocale?,
        maintenantS: Long,
        bpm: Double? = null,
        confiance: Double? = null,
    ): AnalyseSonLocale {
        // lufs, crete and bpm start from the previous fiche, and the new measurements are applied
        // only by MesuresCle.integrer below. siteConnu and pcConnu go back to false so that
        // aEnvoyer and aDonnerAuPc pick up the new code.
        val fiche = AnalyseSonLocale(
            cle = cle,
            code = AnalyseSon.coder(r),
            version = 1,
            lufs = avant?.lufs,
            crete = avant?.crete,
            dureeMs = dureeMs ?: avant?.dureeMs,
            origine = "appareil",
            le = maintenantS,
            siteConnu = false,
            siteDemandeLe = avant?.siteDemandeLe ?: 0L,
            pcConnu = false,
            sv = avant?.sv ?: 0,
            dv = avant?.dv ?: 0,
            tv = avant?.tv ?: 0,
            bpm = avant?.bpm,
            bpmConfiance = avant?.bpmConfiance,
            dureeReelleMs = avant?.dureeReelleMs,
            dureeRas = avant?.dureeRas ?: false,
        )
        // Les mesures passent par MesuresCle ; à défaut, la fiche telle quelle.
        return MesuresCle.integrer(
            fiche,
            cle,
            MesuresCle.Mesures(lufs = lufs, crete = crete, tempoMesure = bpm != null, bpm = bpm, confiance = confiance),
            remplacer = true,
        ) ?: fiche
    }

    /** Un échec DATE l'entrée et compte un échec de plus. */
    fun echec(cle: String, avant: AnalyseSonLocale?, maintenantS: Long = System.currentTimeMillis() / 1000) =
        (avant ?: AnalyseSonLocale(cle)).copy(le = maintenantS, echecs = (avant?.echecs ?: 0) + 1)

    /** La fiche partageable tirée d'une analyse locale. */
    fun fiche(
        l: AnalyseSonLocale,
        chromaprint: String? = null,
        acoustid: String? = null,
        mbid: String? = null,
    ) = PartageAnalyses.Fiche(
        cle = l.cle,
        dureeMs = l.dureeMs,
        enchainement = l.code,
        lufs = l.lufs,
        crete = l.crete,
        chromaprint = chromaprint,
        acoustid = acoustid,
        mbid = mbid,
    )

    /**
     * Une fiche reçue (site, PC) intégrée à la nôtre par `PartageAnalyses.fusionner`. On garde
     * l'origine et la date d'analyse d'avant quand l'enchaînement est inchangé. Null si rien ne change.
     */
    fun recue(
        f: PartageAnalyses.Fiche,
        avant: AnalyseSonLocale?,
        origine: String,
        maintenantS: Long,
    ): AnalyseSonLocale? {
        // A previous entry with no code, lufs or duration, such as one that only records failures,
        // is merged as if absent.
        val fusion = PartageAnalyses.fusionner(
            avant?.takeIf { it.code != null || it.lufs != null || it.dureeMs != null }
                ?.let { PartageAnalyses.versJson(fiche(it)) },
            PartageAnalyses.versJson(f),
        )
        // An unreadable merge returns null, the same answer as when nothing changes.
        val merge = PartageAnalyses.deJson(fusion) ?: return null
        // On ne range jamais un code qu'on ne saurait pas relire.
        val code = merge.enchainement?.takeIf { AnalyseSon.decoder(it) != null }
            ?: avant?.code
        val base = avant ?: AnalyseSonLocale(f.cle)
        // echecs and every field not listed are kept from base. siteConnu and pcConnu never go
        // from true back to false here. Receiving from the site stamps siteDemandeLe, which keeps
        // aDemander off this key for REDEMANDE_S, 2592000 s.
        val rendu = base.copy(
            code = code,
            version = AnalyseSon.versionCode(code) ?: 0,
            lufs = merge.lufs,
            crete = merge.crete,
            dureeMs = merge.dureeMs,
            origine = if (avant != null && avant.code != null && avant.code == code) avant.origine else origine,
            le = if (avant != null && avant.code == code) avant.le else maintenantS,
            siteConnu = avant?.siteConnu == true || origine == "site",
            siteDemandeLe = if (origine == "site") maintenantS else (avant?.siteDemandeLe ?: 0L),
            pcConnu = avant?.pcConnu == true || origine == "pc",
        )
        // This uses data class equality: the result is null when the merged entry equals the
        // stored one, so there is nothing to write.
        return rendu.takeIf { it != avant }
    }
}
